/*
 * Describes one synced workout: a sportTime, an int sport type, totals for duration, distance,
 * steps and calorie, and four series of metric pace, imperial pace, step frequency and heart-rate
 * items. SportSyncBean holds a list of these in items, next to the SportResultBean summaries in
 * resultItems. Every field is set on its own. Nothing here computes the totals from the series or
 * checks the lists' lengths against each other.
 */
package com.example.blesdk.bean.sync;

import java.util.List;

public class SportItemBean {
    private long sportTime;
    /**
     * A plain int here, while NewSportBean uses BleActivityMode; this class has no conversion
     * between the two.
     */
    private int sportType;
    private long totalSportTime;
    private int totalDistance;
    private int totalStep;
    private int totalCalorie;
    /**
     * The four list fields start as null, and the setters keep the caller's list reference.
     * Readers must handle null and will see later changes made to a passed list.
     */
    private List<MetricPaceItemBean> metricPaceItems;
    private List<ImperialPaceItemBean> imperialPaceItems;
    private List<StepFrequencyItemBean> stepFrequencyItems;
    private List<SportHrItemBean> sportHrItems;

    public List<ImperialPaceItemBean> getImperialPaceItems() {
        return imperialPaceItems;
    }

    public List<MetricPaceItemBean> getMetricPaceItems() {
        return metricPaceItems;
    }

    public List<SportHrItemBean> getSportHrItems() {
        return sportHrItems;
    }

    public long getSportTime() {
        return sportTime;
    }

    public int getSportType() {
        return sportType;
    }

    public List<StepFrequencyItemBean> getStepFrequencyItems() {
        return stepFrequencyItems;
    }

    public int getTotalCalorie() {
        return totalCalorie;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public long getTotalSportTime() {
        return totalSportTime;
    }

    public int getTotalStep() {
        return totalStep;
    }

    public void setImperialPaceItems( List<ImperialPaceItemBean> imperialPaceItems ) {
        this.imperialPaceItems = imperialPaceItems;
    }

    public void setMetricPaceItems( List<MetricPaceItemBean> metricPaceItems ) {
        this.metricPaceItems = metricPaceItems;
    }

    public void setSportHrItems( List<SportHrItemBean> sportHrItems ) {
        this.sportHrItems = sportHrItems;
    }

    public void setSportTime( long sportTime ) {
        this.sportTime = sportTime;
    }

    public void setSportType( int sportType ) {
        this.sportType = sportType;
    }

    public void setStepFrequencyItems( List<StepFrequencyItemBean> stepFrequencyItems ) {
        this.stepFrequencyItems = stepFrequencyItems;
    }

    public void setTotalCalorie( int totalCalorie ) {
        this.totalCalorie = totalCalorie;
    }

    public void setTotalDistance( int totalDistance ) {
        this.totalDistance = totalDistance;
    }

    public void setTotalSportTime( long totalSportTime ) {
        this.totalSportTime = totalSportTime;
    }

    public void setTotalStep( int totalStep ) {
        this.totalStep = totalStep;
    }

    @Override
    public String toString() {
        // Expands all four lists through their elements' toString, so a workout with many samples
        // produces very long text.
        return "SportItemBean{" +
                "sportTime=" + sportTime +
                ", sportType=" + sportType +
                ", totalSportTime=" + totalSportTime +
                ", totalDistance=" + totalDistance +
                ", totalStep=" + totalStep +
                ", totalCalorie=" + totalCalorie +
                ", metricPaceItems=" + metricPaceItems +
                ", imperialPaceItems=" + imperialPaceItems +
                ", stepFrequencyItems=" + stepFrequencyItems +
                ", sportHrItems=" + sportHrItems +
                '}';
    }
}
