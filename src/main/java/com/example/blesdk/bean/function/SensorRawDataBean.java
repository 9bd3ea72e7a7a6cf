/*
 * Carries live sensor readings from the device. They are a type and timestamp with lists of green
 * PPG, red PPG and infrared samples, three-axis acceleration samples and sleep detail rows stored
 * as long arrays. The object and its nested AccRawItem entries are Parcelable, so they can cross
 * Android component boundaries. writeToParcel writes each list with writeList, and the Parcel
 * constructor reads the lists back, in the same order, into new ArrayLists. Both constructors
 * start every list non-null.
 */
package com.example.blesdk.bean.function;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时体征数据
 */
public class SensorRawDataBean implements Parcelable {

    private int          type;
    private long         timestamp;
    /**
     * Both constructors create these lists, so the getters return a non-null list unless a setter
     * was given null.
     */
    private List<Integer>      ppgDataList;
    private List<AccRawItem>   accDataList;
    private List<Integer>      ppgRedDataList; // PPG红灯数据
    private List<Integer>      irDataList; // PPG红外数据
    /**
     * Each element is a long array. This class does not check its length or its contents.
     */
    private List<long[]>       sleepDataList; // 睡眠详细数据


    public SensorRawDataBean() {
        ppgDataList = new ArrayList<>();
        accDataList = new ArrayList<>();
        ppgRedDataList = new ArrayList<>();
        irDataList = new ArrayList<>();
        sleepDataList = new ArrayList<>();
    }

    /**
     * Reads in writeToParcel's order: type, timestamp, then the green PPG, acceleration, red PPG,
     * infrared and sleep lists.
     */
    public SensorRawDataBean(Parcel in) {
        type = in.readInt();
        timestamp = in.readLong();
        // 读取绿灯数据
        ppgDataList = new ArrayList<>();
        // readList appends to the list it is given, so each list is created fresh just before it
        // is read. Otherwise samples from separate parcels could end up mixed together.
        in.readList(ppgDataList, Integer.class.getClassLoader());

        accDataList = new ArrayList<>();
        // The acceleration entries travel as Parcelables. readList uses this class loader to find
        // AccRawItem and rebuild each entry through its CREATOR.
        in.readList(accDataList, AccRawItem.class.getClassLoader());
        // 读取红灯数据
        ppgRedDataList = new ArrayList<>();
        in.readList(ppgRedDataList, Integer.class.getClassLoader());
        // 读取红外数据
        irDataList = new ArrayList<>();
        in.readList(irDataList, Integer.class.getClassLoader());
        // 读取睡眠详细数据
        sleepDataList = new ArrayList<>();
        // Each long[] element was written by writeList as a typed value, and it comes back as a
        // new long array.
        in.readList(sleepDataList, long[].class.getClassLoader());

    }

    /**
     * Android looks up this field by its name to turn a parcel back into a SensorRawDataBean by
     * calling the Parcel constructor.
     */
    public static final Creator<SensorRawDataBean> CREATOR = new Creator<SensorRawDataBean>() {
        @Override
        public SensorRawDataBean createFromParcel(Parcel in) {
            return new SensorRawDataBean(in);
        }

        @Override
        public SensorRawDataBean[] newArray(int size) {
            return new SensorRawDataBean[size];
        }
    };

    public List<AccRawItem> getAccDataList() {
        return accDataList;
    }

    public List<Integer> getIrDataList() {
        return irDataList;
    }

    public List<Integer> getPpgDataList() {
        return ppgDataList;
    }

    public List<Integer> getPpgRedDataList() {
        return ppgRedDataList;
    }

    public List<long[]> getSleepDataList() {
        return sleepDataList;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public void setAccDataList(List<AccRawItem> accDataList) {
        this.accDataList = accDataList;
    }

    public void setIrDataList(List<Integer> irDataList) {
        this.irDataList = irDataList;
    }

    public void setPpgDataList(List<Integer> ppgDataList) {
        this.ppgDataList = ppgDataList;
    }

    public void setPpgRedDataList(List<Integer> ppgRedDataList) {
        this.ppgRedDataList = ppgRedDataList;
    }

    public void setSleepDataList(List<long[]> sleepDataList) {
        this.sleepDataList = sleepDataList;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Whole lists are printed here, so the length of the log line grows with the number of
        // samples.
        return "SensorRawDataBean{" +
                "type=" + type +
                ", timestamp=" + timestamp +
                ", ppgDataList=" + ppgDataList +
                ", accDataList=" + accDataList +
                ", ppgRedDataList=" + ppgRedDataList +
                ", irDataList=" + irDataList +

                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fixed-size type and timestamp go first, then the five lists. The Parcel constructor
        // reads them in this same sequence.
        dest.writeInt(type);
        dest.writeLong(timestamp);
        // 写入绿灯数据
        dest.writeList(ppgDataList);

        // writeList writes each AccRawItem through that item's own writeToParcel.
        dest.writeList(accDataList);
        // 写入红灯数据
        dest.writeList(ppgRedDataList);
        // 写入红外数据
        dest.writeList(irDataList);
        // 写入睡眠详细数据
        dest.writeList(sleepDataList);
    }

    /**
     * Holds one acceleration sample as three integer axes. It is Parcelable on its own so it can
     * sit inside the parceled acceleration list. In a parcel it takes up three ints, in the order
     * x, y, z.
     */
    public static class AccRawItem implements Parcelable {
        private int x;
        private int y;
        private int z;

        public AccRawItem() {
        }

        /**
         * Fills a sample in one call; for example, new AccRawItem(12, -3, 980) stores x=12, y=-3
         * and z=980. The no-arg constructor leaves all three axes at 0.
         */
        public AccRawItem(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        /**
         * Reads the three axes in the order writeToParcel writes them. Swapping any two reads
         * would exchange those axes in every rebuilt sample.
         */
        public AccRawItem(Parcel in) {
            x = in.readInt();
            y = in.readInt();
            z = in.readInt();
        }

        /**
         * Used by Parcel.readList when it rebuilds the acceleration list of SensorRawDataBean.
         */
        public static final Creator<AccRawItem> CREATOR = new Creator<AccRawItem>() {
            @Override
            public AccRawItem createFromParcel(Parcel in) {
                return new AccRawItem(in);
            }

            @Override
            public AccRawItem[] newArray(int size) {
                return new AccRawItem[size];
            }
        };

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void setZ(int z) {
            this.z = z;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(x);
            dest.writeInt(y);
            dest.writeInt(z);
        }

        @Override
        public String toString() {
            return "AccRawItem{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    '}';
        }
    }

}
