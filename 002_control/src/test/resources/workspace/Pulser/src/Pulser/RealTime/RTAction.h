class RTAction {};
