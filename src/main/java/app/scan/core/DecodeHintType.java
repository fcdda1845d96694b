package app.scan.core;

public enum DecodeHintType
{
  TRY_HARDER
}
