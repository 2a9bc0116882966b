package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.res.ResourceIdentifier;

/**
 * A recently used timetable: its name, which is also its resource file name on the server, its
 * region and what was saved with it (null when nothing was).
 */
public class TimetableReference implements Serializable {

    public final String name ;
    public final int region ;
    public TimeTablePreferences timeTablePreferences ;

    public TimetableReference(String name, int region, TimeTablePreferences timeTablePreferences){
        this.name = name ;
        this.region = region ;
        this.timeTablePreferences = timeTablePreferences ;
    }

    public ResourceIdentifier getResourceIdentifier(){
        return new ResourceIdentifier(region, 0, name) ;
    }
}
