package se.obvonia.android.mobitime.journey.Helpers;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class JourneyHelper {

    /**
     * The text for the part of the journey that its link at the index is: a walk, the first ride,
     * or a change (a ride after an earlier ride).
     */
    public static String getPartType(int index, Journey journey) {
        int text = R.string.journey_part_ride;
        if (journey.links[index].journeyLine.isWalkingLink()) {
            text = R.string.journey_part_walk;
        } else {
            for (int i = 0; i < index; i++) {
                if (!journey.links[i].journeyLine.isWalkingLink())
                    text = R.string.journey_part_change;
            }
        }
        return MobiTimeApplication.instance.getString(text);
    }
}
