/*
 * Holds NodeType, which a Node takes at construction and keeps unchanged as its entity kind.
 */
package edu.teldemex.bmi.quiputils;

public class Enums {
    public enum NodeType
    {
        NODE,
        USER
    }
}
