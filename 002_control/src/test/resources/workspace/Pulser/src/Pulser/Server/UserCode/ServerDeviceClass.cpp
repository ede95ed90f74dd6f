// server user code
