package app.map;

/**
 * Multi-tap text entry on the digit keys: each press of a key steps through its letters, and the
 * letter still cycling is committed after a second or when another key is pressed.
 */
public final class NameInput {
  private static final String[] KEY_LETTERS = {
    " ", "", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
  };
  private static final int MAX_LENGTH = 10;
  private static final long COMMIT_DELAY = 1000L;

  private final StringBuffer text = new StringBuffer();
  private int pendingKey = -1;
  private int pendingIndex;
  private long pendingSince;

  public String getText() {
    commitIfDue();
    return text.toString();
  }

  /**
   * The letter still cycling, or 0 when there is none.
   */
  public char getChar() {
    commitIfDue();
    return pendingKey == -1 ? 0 : KEY_LETTERS[pendingKey].charAt(pendingIndex);
  }

  /**
   * A press of digit key 0 to 9.
   */
  public void press(final int digit) {
    if (digit == pendingKey && System.currentTimeMillis() - pendingSince < COMMIT_DELAY) {
      pendingIndex = (pendingIndex + 1) % KEY_LETTERS[digit].length();
    } else {
      commit();
      if (KEY_LETTERS[digit].length() == 0 || text.length() >= MAX_LENGTH) {
        return;
      }
      pendingKey = digit;
      pendingIndex = 0;
    }
    pendingSince = System.currentTimeMillis();
  }

  /**
   * Drops the letter still cycling, or else the last letter.
   */
  public void delete() {
    if (pendingKey != -1) {
      pendingKey = -1;
    } else if (text.length() > 0) {
      text.setLength(text.length() - 1);
    }
  }

  private void commitIfDue() {
    if (pendingKey != -1 && System.currentTimeMillis() - pendingSince >= COMMIT_DELAY) {
      commit();
    }
  }

  private void commit() {
    if (pendingKey != -1) {
      text.append(KEY_LETTERS[pendingKey].charAt(pendingIndex));
      pendingKey = -1;
    }
  }
}
