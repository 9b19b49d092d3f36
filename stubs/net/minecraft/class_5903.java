// Stand-in for Minecraft's subtitle packet (not served here).
package net.minecraft;

public class class_5903 {
    final class_2561 text;

    public class_5903(class_2561 text) {
        this.text = text;
    }
}
