/**
 * Numeric keypad text input for a name of up to 8 characters.
 * <p>
 * Pressing the same key again while the timer runs cycles through that
 * key's characters; pressing a different key, or pressing after the timer
 * ran out, moves to the next position.
 * The length grows as characters are added and shrinks on deletion.
 * Each key's characters are the text entries 170 and up.
 */
public class NameInput {

    /** Last key pressed, used to detect repeated presses on the same key */
    private static int lastKey;

    /** Key codes handled, in the order of their character texts */
    private static final int[] keyCodes = {
        35, 50, 51, 52, 53,
        54, 55, 56, 57
    };

    // Input state
    private static char[] nameChars;

    /** Number of characters entered */
    public static int nameLength;
    /** Rotating character index within the current key's characters */
    private static int charIndex;
    private static int cycleTimer;              // Counts down; while above 0 the same key cycles characters

    public static void setName(String name) {
        // The buffer always holds 8 characters; unused slots are the zero character, which getName
        // trims away.
        nameChars = new char[8];

        if(name != null) {
            name = name.trim();
            if (name.length() >= 8) name = name.substring(0, 8);
            for(int i = 0; i < name.length(); ++i) nameChars[i] = name.charAt(i);
            nameLength = name.length();
            // The length is capped at 7 even when 8 characters were copied, so the last index is
            // overwritten by the next typed character.
            if(nameLength >= 8) nameLength = 7;
        }
        else {
            nameLength = 0;
        }

        lastKey = 0;
        cycleTimer = 0;
        charIndex = 0;
        Config.clearKeyStates();
    }

    public static String getName()
    {
        return new String(nameChars).trim();
    }

    /**
     * Called each tick. Handles the timer, key presses, and deletion.
     */
    public static String update() {
        // --- Timer: advance cursor when it runs out ---
        cycleTimer -= 75;
        if(cycleTimer < 0)
        {
            // When the window ends, the cursor advances so the next press starts a new character.
            if(MenuScreen.vybrany < nameLength) MenuScreen.vybrany++;
            cycleTimer = 0;
        }

        // --- Process the pressed key ---
        if(Config.pressedKeyCode != 0) {
            for(int i = keyCodes.length; i-- != 0; ) {
                if(Config.pressedKeyCode == keyCodes[i]) typeChar(i);
            }
            // The key is cleared so a single press is not typed again on the next tick.
            Config.pressedKeyCode = 0; // consume input
        }

        // --- Delete the character at the cursor ---
        if(Config.isKeyPressed(128)) {
            MenuScreen.rows[MenuScreen.vybrany][0] = ' ';
            nameChars[MenuScreen.vybrany] = ' ';
            if(MenuScreen.vybrany > 0) MenuScreen.vybrany--;
            if(nameLength > 0) nameLength--;
        }

        return null;
    }

    /** Types the next character for the given key index */
    private static void typeChar(int key) {
        // A new key, or a press after the window has ended, starts a new character at its first
        // option.
        if (cycleTimer <= 0 || key != lastKey) {
            charIndex = 0;
            if (MenuScreen.vybrany < nameLength) MenuScreen.vybrany++;
            if (nameLength < 7) nameLength++;
        } else {
            if (++charIndex >= Config.texts[170 + key].length()) charIndex = 0;
        }

        char ch = Config.texts[170 + key].charAt(charIndex);
        MenuScreen.rows[MenuScreen.vybrany][0] = ch;
        nameChars[MenuScreen.vybrany] = ch;
        lastKey = key;
        // A key with only one character has nothing to cycle through, so the next press moves on
        // at once.
        if (Config.texts[170 + key].length() == 1) cycleTimer = 0;
        else cycleTimer = 1000;
    }
}
