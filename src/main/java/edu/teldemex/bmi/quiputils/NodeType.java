package edu.teldemex.bmi.quiputils;

/**
 * Node and User are the only kinds; SimpleTest posts a Node.
 */
public enum NodeType
{
    Node,
    User
}
