// Stand-in for Minecraft's title packet (not served here).
package net.minecraft;

public class class_5904 {
    final class_2561 text;

    public class_5904(class_2561 text) {
        this.text = text;
    }
}
