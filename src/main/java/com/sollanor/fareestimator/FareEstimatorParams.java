/*
 * Holds the rates that FareEstimatorMap.calculateFare combines: booking fee and flagfall once per
 * trip, a per-kilometre rate, and the tariff 2 surcharge.
 */
package com.sollanor.fareestimator;

public class FareEstimatorParams {
    public double BookingFee = 0.00;
    public double FlagfallFee = 0.00;
    public double KmRate = 0.00;
    public double Tariff2Surcharge = 0.00;

    public FareEstimatorParams(double bookingFee, double flagfallFee, double silverServiceFee, double kmRate, double tariff2Surcharge) {
        this.BookingFee = bookingFee;
        this.FlagfallFee = flagfallFee;
        this.KmRate = kmRate;
        this.Tariff2Surcharge = tariff2Surcharge;
    }
}
