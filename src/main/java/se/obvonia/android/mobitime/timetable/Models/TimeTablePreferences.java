package se.obvonia.android.mobitime.timetable.Models;

import java.io.Serializable;

/**
 * What is saved with a downloaded timetable: the checksum of the copy saved.
 */
public class TimeTablePreferences implements Serializable {

    public byte[] checksum ;

    public TimeTablePreferences(byte[] checksum){
        this.checksum = checksum ;
    }
}
