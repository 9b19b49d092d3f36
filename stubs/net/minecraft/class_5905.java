// Stand-in for Minecraft's title timing packet (not served here): fade in, stay and fade out in
// ticks. The stand-in player shows titles without timing, so it carries nothing.
package net.minecraft;

public class class_5905 {
    public class_5905(int fadeIn, int stay, int fadeOut) {
    }
}
