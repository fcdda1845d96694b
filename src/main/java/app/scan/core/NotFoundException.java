package app.scan.core;

public final class NotFoundException extends Exception
{
  private NotFoundException()
  {
  }

  public static NotFoundException getNotFoundInstance() {
    return new NotFoundException();
  }
}
