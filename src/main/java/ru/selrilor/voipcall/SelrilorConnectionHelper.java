package ru.selrilor.voipcall;

/** UA: Крошечный помощник для установки свойств соединения. EN: Tiny helper that sets the connection properties. */
public final class SelrilorConnectionHelper {
  private SelrilorConnectionHelper() {}

  /**
   * This replaces the whole property mask rather than adding to it.
   */
  public static void applyProperties(SelrilorConnectionService.SelrilorConnection connection, int properties) {
    connection.setConnectionProperties(properties);
  }
}
