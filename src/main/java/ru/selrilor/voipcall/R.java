package ru.selrilor.voipcall;

public final class R {
  private R() {}
}
