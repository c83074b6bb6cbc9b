package ru.selrilor.voipcall;

/**
 * UA: Идентификаторы ярлыков-бесед для чатов.
 * EN: Conversation-shortcut ids for chats.
 */
public final class ConversationShortcuts {
  private ConversationShortcuts() {}

  /** A chat's conversation-shortcut id; idFor("") is the common prefix. */
  public static String idFor(String chatId) {
    return "chat_" + chatId;
  }
}
