/*
 * Maps an index from 1 to 12 to a fixed AWT Color, and sends any other index to blue (0,0,255). It
 * can also pick one of the twelve at random or print all twelve to standard output. Both of those
 * go through the indexed lookup, so the switch holds the only color table.
 */
package edu.teldemex.bmi.quiputils;

import java.awt.Color;
import java.util.Random;

public class ColorHelper {
    private final int numAvailColors = 12;
    public ColorHelper() {
    }
    public void showAvailableColors() {
        for(int i=1;i<=numAvailColors;i++)
            System.out.println(i+": " + this.getColor(i));
    }

    public Color getColor(int num) {
        Color rtnColor;
        switch(num) {
            case 1: rtnColor = new Color(166,206,227); break;
            case 2: rtnColor = new Color(31,120,180); break;
            case 3: rtnColor = new Color(178,223,138); break;
            case 4: rtnColor = new Color(51,160,44); break;
            case 5: rtnColor = new Color(251,154,153); break;
            case 6: rtnColor = new Color(227,26,28); break;
            case 7: rtnColor = new Color(253,191,111); break;
            case 8: rtnColor = new Color(255,127,0); break;
            case 9: rtnColor = new Color(202,178,214); break;
            case 10: rtnColor = new Color(106,61,154); break;
            case 11: rtnColor = new Color(255,255,153); break;
            case 12: rtnColor = new Color(177,89,40); break;
            // Every index outside 1..12, including 0 and negatives, lands here.
            default: rtnColor = new Color(0,0,255); break;
        }
        return rtnColor;
    }

    public Color getColor() {
        Random rn = new Random();
        // nextInt(12) yields 0..11, so adding 1 gives 1..12 and the default branch is never
        // reached.
        int num = rn.nextInt(numAvailColors)+1;
        return getColor(num);
    }

    public int getNumAvailColors() {
        return numAvailColors;
    }


}
