/*
 * Summarises one finished workout with totals, start and end times, heart-rate, pace and cadence
 * figures, height and barometric pressure, plus two series held as strings. Apart from storage,
 * its only logic is six static predicates. Each takes an int viewType and checks it against a
 * fixed set named for pace, step frequency, distance, step count or none of these. SportSyncBean
 * keeps a list of these in resultItems.
 */
package com.example.blesdk.bean.sync;

public class SportResultBean {
    /**
     * Distance, step, calorie and the time bounds are long, the heart-rate, pace and cadence
     * figures are int, and only speed is float. Setters do no range checks, so a min field can
     * exceed its max if set that way.
     */
    private long distance;
    private long step;
    private long startTime;
    private long endTime;
    private long calorie;
    /**
     * Held apart from startTime and endTime; nothing in this class works out one from the others.
     */
    private int exerciseTime;
    private int averageHr;
    private int minHr;
    private int maxHr;
    private int hrCount;
    private int pace;
    private float speed;
    private int cadence;
    private int workModel;
    private int height;
    private int barometricPressure;
    private int maxCadence;
    private int minCadence;
    private int maxPace;
    private int minPace;
    /**
     * Only stored here; the static predicates take a viewType argument and never read this field.
     */
    private int viewType;
    /**
     * Both strings are stored and printed as given; this class never parses them.
     */
    private String newSportHrs;
    private String pacePerKmList;

    /**
     * True for viewType 1, 2, 3, 5, 6, 7, 8, 11 or 12. Any other value, including 0 from a bean
     * whose viewType was never set, gives false. Being static, it can be called as
     * viewTypeHavePace(bean.getViewType()).
     */
    public static boolean viewTypeHavePace(int viewType) {
        return viewType == 1 || viewType == 2 || viewType == 3 || viewType == 5 || viewType == 6 || viewType == 7 || viewType == 8 || viewType == 11 || viewType == 12;
    }

    /**
     * True for 1, 5, 8, 9, 10, 11, 12 and 13. It is not the complement of viewTypeNoStepFreq: 4 or
     * 14, for example, is in neither set, so both checks can return false for the same type.
     */
    public static boolean viewTypeHaveStepFreq(int viewType) {
        return viewType == 1 || viewType == 5 || viewType == 8 || viewType == 9 || viewType == 10 || viewType == 11 || viewType == 12 || viewType == 13;
    }

    /**
     * True only for 4 and 14. Both also pass viewTypeNoDistance and viewTypeNoStepNum, and neither
     * passes viewTypeHavePace or viewTypeHaveStepFreq.
     */
    public static boolean viewTypeNoAll(int viewType) {
        return viewType == 4 || viewType == 14;
    }

    /**
     * True for 4, 13 and 14, which is the viewTypeNoAll set plus 13. Since 13 also passes
     * viewTypeHaveStepFreq, a type can fall in the no-distance set and the step-frequency set at
     * once.
     */
    public static boolean viewTypeNoDistance(int viewType) {
        return viewType == 4 || viewType == 14 || viewType == 13;
    }

    /**
     * True for 2, 3, 6 and 7, each of which also passes viewTypeHavePace. For example, 2 passes
     * this check, and because it is not in viewTypeNoStepNum it still passes as having a step
     * count.
     */
    public static boolean viewTypeNoStepFreq(int viewType) {
        return viewType == 2 || viewType == 3 || viewType == 6 || viewType == 7;
    }

    /**
     * True for 3, 4, 6, 7 and 14. Traced for viewType 3: HavePace is true, NoStepFreq is true,
     * NoStepNum is true and NoDistance is false.
     */
    public static boolean viewTypeNoStepNum(int viewType) {
        return viewType == 3 || viewType == 4 || viewType == 6 || viewType == 7 || viewType == 14;
    }

    public int getAverageHr() {
        return averageHr;
    }

    public int getBarometricPressure() {
        return barometricPressure;
    }

    public int getCadence() {
        return cadence;
    }

    public long getCalorie() {
        return calorie;
    }

    public long getDistance() {
        return distance;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public int getHeight() {
        return height;
    }

    public int getHrCount() {
        return hrCount;
    }

    public int getMaxCadence() {
        return maxCadence;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public int getMaxPace() {
        return maxPace;
    }

    public int getMinCadence() {
        return minCadence;
    }

    public int getMinHr() {
        return minHr;
    }

    public int getMinPace() {
        return minPace;
    }

    public String getNewSportHrs ( ) {
        return newSportHrs;
    }

    public int getPace() {
        return pace;
    }


    public String getPacePerKmList() {
        return pacePerKmList;
    }

    public float getSpeed() {
        return speed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStep() {
        return step;
    }

    public int getViewType() {
        return viewType;
    }

    public int getWorkModel() {
        return workModel;
    }

    public void setAverageHr( int averageHr ) {
        this.averageHr = averageHr;
    }

    public void setBarometricPressure( int barometricPressure ) {
        this.barometricPressure = barometricPressure;
    }

    public void setCadence( int cadence ) {
        this.cadence = cadence;
    }

    public void setCalorie( long calorie ) {
        this.calorie = calorie;
    }

    public void setDistance( long distance ) {
        this.distance = distance;
    }

    public void setEndTime( long endTime ) {
        this.endTime = endTime;
    }

    public void setExerciseTime( int exerciseTime ) {
        this.exerciseTime = exerciseTime;
    }

    public void setHeight( int height ) {
        this.height = height;
    }

    public void setHrCount( int hrCount ) {
        this.hrCount = hrCount;
    }

    public void setMaxCadence( int maxCadence ) {
        this.maxCadence = maxCadence;
    }

    public void setMaxHr( int maxHr ) {
        this.maxHr = maxHr;
    }

    public void setMaxPace( int maxPace ) {
        this.maxPace = maxPace;
    }

    public void setMinCadence( int minCadence ) {
        this.minCadence = minCadence;
    }

    public void setMinHr( int minHr ) {
        this.minHr = minHr;
    }

    public void setMinPace( int minPace ) {
        this.minPace = minPace;
    }

    public void setNewSportHrs( String newSportHrs ) {
        this.newSportHrs = newSportHrs;
    }

    public void setPace( int pace ) {
        this.pace = pace;
    }

    public void setPacePerKmList( String pacePerKmList ) {
        this.pacePerKmList = pacePerKmList;
    }

    public void setSpeed( float speed ) {
        this.speed = speed;
    }

    public void setStartTime( long startTime ) {
        this.startTime = startTime;
    }

    public void setStep( long step ) {
        this.step = step;
    }

    public void setViewType( int viewType ) {
        this.viewType = viewType;
    }

    public void setWorkModel( int workModel ) {
        this.workModel = workModel;
    }

    @Override
    public String toString() {
        return "SportResultBean{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", exerciseTime=" + exerciseTime +
                ", height=" + height +
                ", barometricPressure=" + barometricPressure +
                ", cadence=" + cadence +
                ", workModel=" + workModel +
                ", step=" + step +
                ", distance=" + distance +
                ", calorie=" + calorie +
                ", speed=" + speed +
                ", pace=" + pace +
                ", averageHr=" + averageHr +
                ", maxHr=" + maxHr +
                ", minHr=" + minHr +
                ", maxCadence=" + maxCadence +
                ", minCadence=" + minCadence +
                ", maxPace=" + maxPace +
                ", minPace=" + minPace +
                ", viewType=" + viewType +
                ", newSportHrs='" + newSportHrs + '\'' +
                ", pacePerKmList='" + pacePerKmList + '\'' +
                '}';
    }
}
