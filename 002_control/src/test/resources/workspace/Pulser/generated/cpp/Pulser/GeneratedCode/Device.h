class Device {};
