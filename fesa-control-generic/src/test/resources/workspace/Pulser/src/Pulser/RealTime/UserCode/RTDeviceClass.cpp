// real-time user code
