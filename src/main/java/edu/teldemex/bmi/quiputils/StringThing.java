/*
 * Pairs a minimum and a maximum length, given to the constructor in that order.
 */
package edu.teldemex.bmi.quiputils;

class StringThing {
    public int maxlength;
    public int minlength;

    StringThing(int minlength, int maxlength) {
        this.minlength = minlength;
        this.maxlength = maxlength;
    }
}
