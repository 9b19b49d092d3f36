// Stand-in for Minecraft's sound event (not served here): a sound by its id.
package net.minecraft;

public class class_3414 {
    public final String id;

    class_3414(String id) {
        this.id = id;
    }
}
