package se.obvonia.android.mobitime.journey.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.map.LayerPoint;

/**
 * A journey of the journey planner: its links in order, its departure date, its sequence number in
 * the journey list and, once it is known, its path on the map (fetched by the journey map).
 */
public class Journey implements Serializable {
    private static final long serialVersionUID = 1L;

    public String depdate;
    public int seqno;
    public JourneyLink[] links;
    public JourneyMapPath path;

    public Journey(String depdate, int seqno, JourneyLink... links) {
        this.depdate = depdate;
        this.seqno = seqno;
        this.links = links;
    }

    /** The departure time of the journey: that of its first link. */
    public String getDepTime() {
        return links[0].getDeptime();
    }

    /**
     * One part of a journey: a ride on a line, or a walk, from a stop area at a time ("HH:mm").
     */
    public static class JourneyLink implements Serializable {
        private static final long serialVersionUID = 1L;

        public LayerPoint from;
        public String deptime;
        public JourneyLine journeyLine;

        public JourneyLink(LayerPoint from, String deptime, JourneyLine journeyLine) {
            this.from = from;
            this.deptime = deptime;
            this.journeyLine = journeyLine;
        }

        public String getDeptime() {
            return deptime;
        }

        /** The line and its destination, as the map's header names the link. */
        @Override
        public String toString() {
            return journeyLine.toString();
        }
    }

    /**
     * The line of a link, with its destination; a walk has no line number.
     */
    public static class JourneyLine implements Serializable {
        private static final long serialVersionUID = 1L;

        public String lineNr;
        public String towards;

        public JourneyLine(String lineNr, String towards) {
            this.lineNr = lineNr;
            this.towards = towards;
        }

        public boolean isWalkingLink() {
            return lineNr == null;
        }

        @Override
        public String toString() {
            return isWalkingLink() ? towards : lineNr + " " + towards;
        }
    }
}
