package se.obvonia.android.mobitime.journey.Models;

/**
 * A kind of transport a journey search may use: its name, whether it is chosen, and its bit in
 * the line-type mask.
 */
public class JourneyLineType {

    public final String name ;
    public boolean enabled ;
    public final long mask ;

    public JourneyLineType(String name, boolean enabled, long mask){
        this.name = name ;
        this.enabled = enabled ;
        this.mask = mask ;
    }
}
