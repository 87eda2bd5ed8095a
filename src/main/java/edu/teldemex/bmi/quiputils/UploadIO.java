/*
 * Parses command-line flags into a map of named string values that callers read back as text or as
 * a long, so ParseArgs must run before the getters. Each recognized flag takes the next argument
 * as its value, and unknown tokens are printed and skipped.
 */
package edu.teldemex.bmi.quiputils;

import java.util.HashMap;

public class UploadIO {
    private final HashMap params = new HashMap();

    public UploadIO() {
    }

    public String GetParam(String param) {
        // A name never set gives null here, so toString throws NullPointerException.
        return params.get(param).toString();
    }

    public long GetParamLong(String param) {
        // A stored value like "12x" makes parseLong throw NumberFormatException.
        return Long.parseLong(params.get(param).toString());
    }

    public void ParseArgs(String args[]) {
        for (int idx = 0; idx < args.length;) {
            switch (args[idx])
            {
                case "-host":
                        // If a recognized flag is the last argument, args[idx+1] throws
                        // ArrayIndexOutOfBoundsException, and a repeated flag overwrites its
                        // earlier value.
                        params.put("host",args[idx+1]);
                        idx+=2;
                        break;
                case "-username":
                        params.put("username",args[idx+1]);
                        idx+=2;
                        break;
                case "-password":
                        params.put("password",args[idx+1]);
                        idx+=2;
                        break;
                case "-src":
                        params.put("src",args[idx+1]);
                        idx+=2;
                        break;
                case "-collectionname":
                        params.put("collectionname",args[idx+1]);
                        idx+=2;
                        break;
                    case "-type":
                        params.put("type",args[idx+1]);
                        idx+=2;
                        break;
                    case "-op":
                        params.put("op",args[idx+1]);
                        idx+=2;
                        break;
                    case "-images":
                        params.put("images",args[idx+1]);
                        idx+=2;
                        break;

                default:
                    System.out.println("unknown argument -> " + args[idx] + " ...ignored...");
                    // Moving on by one means the value after an unknown flag is read as a flag
                    // too, so "-x 5" prints two lines.
                    idx++;
                    break;
            }
        }

    }
}
