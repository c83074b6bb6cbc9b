package ru.selrilor.watchbridge;

public final class R {
  private R() {}
}
