package com.norvatia.ml.timeseries.spectralanalysis;

import com.norvatia.ml.wrapper.exception.MLException;

/** Forecasting by Fourier extrapolation: the mean plus the significant harmonics, carried on past the series. */
public class FrequencyDomainOperations extends FourierTransform {

    public FrequencyDomainOperations(double[] series, boolean detrend) throws MLException {
        super(series, detrend);
    }

    /** The series rebuilt from its significant harmonics, then continued for the given points: n + h values. */
    public double[] ifftForecast(int forecastPoints) {
        double[] estimate = new double[length + forecastPoints];
        for (int t = 0; t < estimate.length; t++) {
            double value = mean;
            for (int k : significantBins) {
                double scale = (2 * k == length) ? 1d : 2d;
                double angle = 2 * Math.PI * k * t / length;
                value += scale / length * (real[k] * Math.cos(angle) - imaginary[k] * Math.sin(angle));
            }
            estimate[t] = value;
        }
        return estimate;
    }

    /** The mean and an amplitude and a phase per harmonic kept. */
    public int getEstimatedParametersCount() {
        return 2 * significantBins.size() + 1;
    }
}
