package ru.selrilor.voipcall;

/**
 * Process-local признак того, что приложение на переднем плане, и какой чат сейчас открыт.
 */
public final class ShellState {
  private static volatile boolean foreground = false;
  private static volatile String activeChatId = null;

  private ShellState() {}

  static void setForeground(boolean value) {
    foreground = value;
  }

  public static boolean isForeground() {
    return foreground;
  }

  static void setActiveChat(String chatId) {
    activeChatId = chatId;
  }

  /**
   * True only in the foreground when chatId equals the active chat; a null id never matches.
   */
  static boolean isChatVisible(String chatId) {
    return foreground && chatId != null && chatId.equals(activeChatId);
  }
}
