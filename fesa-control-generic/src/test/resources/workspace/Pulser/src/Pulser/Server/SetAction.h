class SetAction {};
