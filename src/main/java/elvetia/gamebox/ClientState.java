/*
 * Holds a process-wide mode (starting at 0) and level (starting at 1) in static fields, read and
 * written through plain accessors.
 */
package elvetia.gamebox;

public class ClientState {

    private static int mode = 0;
    private static int level = 1;

    public static void setMode(int m){
        mode = m;
    }

    public static int getMode(){
        return mode;
    }

    public static void setLevel(int l){
        level = l;
    }

    public static int getLevel(){
        return level;
    }
}
