/*
 * Message object posted on EventBus. type selects what it means and the other fields carry
 * optional payload. The constructors set type plus, in turn, more of message, message1, courseId
 * and playerTimer, or type plus an id map; message2 is set only through its setter. QaInputDialog
 * posts type_7 with no payload after a question is published. Subscribers should check getType()
 * and read only the fields that sender filled, since unset ints read 0 and unset Strings read
 * null.
 */
package com.dordevio.app.bean;

import java.util.HashMap;

public class EventInfo {

    /**
     * Type codes are plain ints, not an enum, so the constructors and setType accept any int; the
     * defined values are not contiguous (-1, 0-7, then tens and hundreds).
     */
    public static final int type_X = -1;
    public static final int type_0 = 0;
    public static final int type_1 = 1;
    public static final int type_2 = 2;
    public static final int type_3 = 3;
    public static final int type_4 = 4;
    public static final int type_5 = 5;
    public static final int type_6 = 6;
    public static final int type_7 = 7;
    public static final int type_10 = 10;
    public static final int type_20 = 20;
    public static final int type_30 = 30;
    public static final int type_100 = 100;
    public static final int type_200 = 200;
    public static final int type_300 = 300;
    public static final int type_400 = 400;

    /**
     * Kept as the same map the sender passed, not a copy, so later changes by the sender are
     * visible to subscribers.
     */
    private HashMap<Integer, String> idMap;

    private int type;
    private String message;
    private String message1;
    private String message2;

    private int courseId;
    private int playerTimer;

    public EventInfo(int type) {
        this.type = type;
    }

    public EventInfo(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public EventInfo(int type, String message, String message1) {
        this.type = type;
        this.message = message;
        this.message1 = message1;
    }

    public EventInfo(int type, String message, String message1, int courseId) {
        this.type = type;
        this.message = message;
        this.message1 = message1;
        this.courseId = courseId;
    }

    /**
     * Fullest constructor; message2 and idMap stay null whichever constructor is used, except
     * idMap in the map constructor.
     */
    public EventInfo(int type, String message, String message1, int courseId, int playerTimer) {
        this.type = type;
        this.message = message;
        this.message1 = message1;
        this.courseId = courseId;
        this.playerTimer = playerTimer;
    }

    public EventInfo(int type, HashMap<Integer, String> idMap) {
        this.type = type;
        this.idMap = idMap;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage1() {
        return message1;
    }

    public void setMessage1(String message1) {
        this.message1 = message1;
    }

    public String getMessage2() {
        return message2;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public HashMap<Integer, String> getIdMap() {
        return idMap;
    }

    public void setIdMap(HashMap<Integer, String> idMap) {
        this.idMap = idMap;
    }

    public int getPlayerTimer() {
        return playerTimer;
    }

    public void setPlayerTimer(int playerTimer) {
        this.playerTimer = playerTimer;
    }
}
