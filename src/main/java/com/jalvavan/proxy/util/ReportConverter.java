/*
 * Holds two unrelated jobs. The three-argument constructor maps the poles and zeros of src through
 * the bilinear transform z = (1 + k·s) / (1 − k·s) into dest, with k derived from samplingRate.
 * The static convertReport and toReportData copy the fields of an HrvReport into a Report or a
 * ReportData. They also turn its ECG and HRV score arrays into display strings or string maps,
 * formatting the last HRV score to one decimal.
 */
package com.jalvavan.proxy.util;

import com.jalvavan.dsp.Segment;
import com.jalvavan.ndk.HrvReport;
import com.jalvavan.ndk.Report;
import com.jalvavan.ndk.ReportData;
import com.jalvavan.proxy.SegmentList;

import java.util.Map;

import org.apache.commons.math3.complex.Complex;

public class ReportConverter {

	/**
	 * Set only by the three-argument constructor; the no-argument one leaves it at 0, so
	 * bilinearTransform sends every finite point to 1.
	 */
	private double warpFactor;
	
	public ReportConverter() {

	}
	
    public ReportConverter(double samplingRate, SegmentList dest, SegmentList src) {
        // dest is cleared first, so it ends up holding only the transformed copy of src.
        dest.reset();
        // For samplingRate 0.25 this is tan(π/4) = 1.
        this.warpFactor = Math.tan(Math.PI * samplingRate);

        int poleCount = src.getPoleCount();
        int halfPoleCount = poleCount / 2;
        // Each of the first poleCount / 2 segments is added as a conjugate pair; with 5 poles,
        // segments 0 and 1 go here.
        for (int i = 0; i < halfPoleCount; i++) {
            Segment segment = src.getSegment(i);
            dest.addConjugatePairs(bilinearTransform(segment.poles.first),
            		bilinearTransform(segment.zeros.first));
        }

        // An odd count leaves one segment, at index poleCount / 2, which is added alone; with 5
        // poles that is segment 2.
        if ((poleCount & 1) == 1) {
            Segment segment = src.getSegment(halfPoleCount);
            dest.add(bilinearTransform(segment.poles.first),
            		bilinearTransform(segment.zeros.first));
        }

        // The normalization frequency and gain are copied unchanged.
        dest.setNormal(src.getNormalFrequency(), src.getNormalGain());
    }

    /**
     * 将 HrvReport 对象转换为 Report 对象
     * 
     * @param data HrvReport 对象
     * @return Report 对象，转换失败时返回 null
     */
	public static Report convertReport(HrvReport data) {
		// Created before the null check, so null input returns a default Report; null comes back
		// only when copying throws.
		Report mpReport = new Report();

		if (data != null) {
			try {
				// 心电指标
				mpReport.ecgScore = data.ecgScore;

				// 健康评分
				mpReport.healthScore = data.healthScore;

				// 心率
				mpReport.heartRate = data.heartRate;

				// 建议
				mpReport.suggest = data.suggest;

				mpReport.takeOff = data.takeOff;

				// 心律失常次数
				mpReport.arrhythmiaTimes = data.arrhythmiaTimes;

				// 快速心搏次数
				mpReport.fastBeatTimes = data.fastBeatTimes;
				mpReport.slowBeatTimes = data.slowBeatTimes;
				mpReport.beatStopTimes = data.beatStopTimes;
				mpReport.vescTimes = data.vescTimes;
				mpReport.pvcTimes = data.pvcTimes;

				// 快速心搏时间点
				mpReport.fastBeatTimesPoints = data.fastBeatTimesPoints;
				mpReport.slowBeatTimesPoints = data.slowBeatTimesPoints;
				mpReport.beatStopTimesPoints = data.beatStopTimesPoints;
				mpReport.vescTimesPoints = data.vescTimesPoints;
				mpReport.pvcTimesPoints = data.pvcTimesPoints;

				String ecgScoreToString = "";

				// Joins the ecgTitle of every entry scoring above zero with full-width commas;
				// ecgTitle is read at the same index, so a shorter title array throws and the
				// method returns null. Scores {0, 2, 1} give titles 1 and 2.
				for (int i = 0; i < mpReport.ecgScore.length; i++) {
					if (mpReport.ecgScore[i] > 0) {
						if (ecgScoreToString.length() > 0) {
							ecgScoreToString += "，" + mpReport.ecgTitle[i];
						} else {
							ecgScoreToString = mpReport.ecgTitle[i];
						}
					}
				}

				// With no positive score, a fixed text is used instead of an empty string.
				if (ecgScoreToString.length() == 0) {
					ecgScoreToString = "未见异常";
				}

				mpReport.ecgScoreToString = ecgScoreToString;

				// HRV 指标
				mpReport.hrvScore = new String[data.hrvScore.length];

				String hrvScoreToString = "";

				for (int i = 0; i < data.hrvScore.length; i++) {
					// Every score but the last is rounded to a whole number, e.g. 72.6 gives "73".
					if (i != data.hrvScore.length - 1) {
						mpReport.hrvScore[i] = String.valueOf(Math
								.round(data.hrvScore[i]));
					} else {
						// For the last score, 0 gives "0", anything above 10 or below 0.1 gives
						// "0.1", and the rest get one decimal, e.g. 3.46 gives "3.5".
						if (data.hrvScore[i] != 0) {
							if (data.hrvScore[i] > 10.0
									|| data.hrvScore[i] < 0.1) {
								mpReport.hrvScore[i] = "0.1";
							} else {
								mpReport.hrvScore[i] = String.format("%.1f",
										data.hrvScore[i]);
							}
						} else {
							mpReport.hrvScore[i] = "0";
						}
					}

					// Each entry reads title, fixed label, then score, and entries are joined with
					// full-width commas.
					if (hrvScoreToString.length() > 0) {
						hrvScoreToString += "，" + mpReport.hrvTitle[i] + "得分："
								+ mpReport.hrvScore[i];
					} else {
						hrvScoreToString = mpReport.hrvTitle[i] + "得分："
								+ mpReport.hrvScore[i];
					}
				}

				mpReport.hrvScoreToString = hrvScoreToString;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return mpReport;
	}

    /**
     * An infinite s goes to −1, the limit of the ratio as s grows. With k = 1, s = −1 gives 0 / 2
     * = 0.
     */
    private Complex bilinearTransform(Complex s) {
        if (s.isInfinite()) {
            return new Complex(-1.0, 0.0);
        } else {
            Complex scaledS = s.multiply(this.warpFactor);
            Complex complexOne = new Complex(1.0, 0.0);
            Complex numerator = complexOne.add(scaledS);
            Complex denominator = complexOne.subtract(scaledS);
            return numerator.divide(denominator);
        }
    }

    /**
     * 将 HrvReport 对象转换为 ReportData 对象
     * 
     * @param hrvReport HrvReport 对象
     * @return ReportData 对象，输入为空或转换失败时返回 null
     */
	public static ReportData toReportData(HrvReport hrvReport) {
		// Unlike convertReport, null input returns null here.
		ReportData reportData = new ReportData();

		if (hrvReport != null) {
			try {
				// 健康评分
				reportData.healthScore = hrvReport.healthScore;

				// 心率
				reportData.heartRate = hrvReport.heartRate;

				// 建议 key.
				if (hrvReport.suggestKey != null) {
					reportData.suggestKey = hrvReport.suggestKey;
				} else {
					reportData.suggestKey = "S111";
				}

				reportData.takeOff = hrvReport.takeOff;

				// Each ECG score is stored as a decimal string under ecgResNameKey at the same
				// index; a shorter key array throws and the method returns null.
				for (int i = 0; i < hrvReport.ecgScore.length; i++) {
					reportData.ecgRes.put(reportData.ecgResNameKey[i], 
							hrvReport.ecgScore[i] + "");
				}

				// Same rounding and last-score rule as convertReport, but written into a map keyed
				// by hrvTitleKey.
				for (int i = 0; i < hrvReport.hrvScore.length; i++) {
					if (i != hrvReport.hrvScore.length - 1) {
						reportData.hrvScore.put(reportData.hrvTitleKey[i],
								String.valueOf(Math.round(hrvReport.hrvScore[i])));
					} else {
						if (hrvReport.hrvScore[i] != 0) {
							if (hrvReport.hrvScore[i] > 10.0 ||
									hrvReport.hrvScore[i] < 0.1) {
								reportData.hrvScore.put(
										reportData.hrvTitleKey[i], "0.1");
							} else {
								reportData.hrvScore.put(
										reportData.hrvTitleKey[i],
										String.format("%.1f",
												hrvReport.hrvScore[i]));
							}
						} else {
							reportData.hrvScore.put(
									reportData.hrvTitleKey[i], "0");
						}
					}
				}

				// 心律失常次数
				reportData.arrhythmiaTimes = hrvReport.arrhythmiaTimes;

				// 快速心搏次数
				reportData.fastBeatTimes = hrvReport.fastBeatTimes;
				reportData.slowBeatTimes = hrvReport.slowBeatTimes;
				reportData.beatStopTimes = hrvReport.beatStopTimes;
				reportData.vescTimes = hrvReport.vescTimes;
				reportData.pvcTimes = hrvReport.pvcTimes;

				// 快速心搏时间点
				reportData.fastBeatTimesPoints = hrvReport.fastBeatTimesPoints;
				reportData.slowBeatTimesPoints = hrvReport.slowBeatTimesPoints;
				reportData.beatStopTimesPoints = hrvReport.beatStopTimesPoints;
				reportData.vescTimesPoints = hrvReport.vescTimesPoints;
				reportData.pvcTimesPoints = hrvReport.pvcTimesPoints;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		
		return reportData;
	}

}
