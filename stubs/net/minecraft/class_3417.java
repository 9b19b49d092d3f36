// Stand-in for Minecraft's sound event list (not served here): the sounds the mod plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14792 = new class_3414("minecraft:entity.wither.spawn");
    public static final class_3414 field_14671 = new class_3414("minecraft:entity.ender_dragon.growl");
    public static final class_3414 field_38075 = new class_3414("minecraft:entity.warden.roar");
    /** The round's win sound. */
    public static final class_3414 field_15195 = new class_3414("win");
}
