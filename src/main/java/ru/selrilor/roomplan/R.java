package ru.selrilor.roomplan;

/**
 * UA: Плейсхолдер R на Android: RoomPlan — только iOS; ресурсы не используются.
 * EN: R placeholder on Android: RoomPlan is iOS-only; no resources used.
 */
public final class R {
  private R() {}
}
