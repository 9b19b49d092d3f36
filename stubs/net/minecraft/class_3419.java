// Stand-in for Minecraft's sound categories (not served here): the one the mod plays its sounds in.
package net.minecraft;

public enum class_3419 {
    field_15250
}
