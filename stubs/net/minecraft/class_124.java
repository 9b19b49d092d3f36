// Stand-in for Minecraft's text formatting (not served here).
package net.minecraft;

public enum class_124 {
    field_1054, // yellow
    field_1060, // green
    field_1061, // red
    field_1065, // gold
    field_1067, // bold
    field_1068, // white
    field_1079, // dark red
    field_1080 // gray
}
