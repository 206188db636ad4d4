/*
 * Keeps a static pressed flag for 12 logical key slots, set from raw key codes and queried by slot
 * index.
 */
package unnamed;

public final class KeyState {

  private static boolean[] keyStates = new boolean[12];

  /**
   * Several raw codes share a slot: -1 and 50 both set slot 0, and slot 4 has three codes. Any
   * code not listed is ignored.
   */
  public static void setKeyState(boolean pressed, int key) {
    int index = -1;
    if (key == -1 || key == 50) {
      index = 0;
    }
    else if (key == -2 || key == 53) {
      index = 2;
    }
    else if (key == -3 || key == 52) {
      index = 3;
    }
    else if (key == -4 || key == 54) {
      index = 1;
    }
    else if (key == -6 || key == 49 || key == -5) {
      index = 4;
    }
    else if (key == -7 || key == 51) {
      index = 5;
    }
    else if (key == 55) {
      index = 6;
    }
    else if (key == 56) {
      index = 7;
    }
    else if (key == 57) {
      index = 8;
    }
    else if (key == 48) {
      index = 9;
    }
    else if (key == 42) {
      index = 10;
    }
    else if (key == 35) {
      index = 11;
    }
    if (index >= 0) {
      keyStates[index] = pressed;
    }
  }

  /**
   * Takes a slot index from 0 to 11, not a raw key code.
   */
  public static boolean isKeyPressed(int key) {
    return keyStates[key];
  }

  /**
   * Returns the lowest pressed slot, or -1 when none is pressed.
   */
  public static byte findPressedKey() {
    for (byte index = 0; index < keyStates.length; index++) {
      if (keyStates[index]) {
        return index;
      }
    }
    return -1;
  }

  public static void clearKeys() {
    for (int i = 0; i < keyStates.length; i++) {
      keyStates[i] = false;
    }
  }
}
