package org.galvirio.ccs.subsystem.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test program running a PI controller against a simulated thermal load
 * 
 *
 */
public class PITest {

    // Load simulator class for test
    static class LoadSim {
	private double C = 9608.0; // Thermal capacity of the load (J/K)
	private double k = 0.1; // Conductive cooling coefficient (W/K)
	private double A = 0.3; // Radiative area (m^2)
	private final double sigma = 5.67E-8; // Stefan-Boltzman constant
	private double epsl = 0.06; // Emissivity of load
	private double epsc = 0.09; // Emissivity of cold sink
	private double T = 281.0; // Load temperature
	private double Ta = 281.0; // Ambient temperature
	private double t = 0.0; // Time
	private double tMax = 10.0; // Maximum time step in calculations (seconds)

	private Refrigerator refrig;

	/**
	 * frig supplies the heat-removal term in every integration step.
	 */
	public LoadSim(double init_T, double init_Ta, double init_t,
		Refrigerator frig) {
	    T = init_T;
	    Ta = init_Ta;
	    t = init_t;
	    refrig = frig;
	}

	public double newT(double P, double tNew) {
	    int i;
	    // Steps small enough to keep calculation accurate
	    int n = (int) ((tNew - t) / tMax);
	    // Splits the interval into n+1 equal steps no longer than tMax. For example, 100 s with
	    // tMax 10 gives n = 10 and 11 steps of about 9.09 s. An unchanged time gives one step of
	    // zero length.
	    double dt = (tNew - t) / (n + 1);
	    // Advance T in n+1 steps from existing t to tNew
	    for (i = 0; i <= n; i++) {
		refrig.Refrig(T, Ta); // Add heat extracted from the system
		// One explicit Euler step of the heat balance. It sums heater power, conduction to
		// ambient, radiation between two grey surfaces with combined emissivity
		// epsl*epsc/(epsl+epsc-epsl*epsc), and the refrigerator term, which is never positive.
		T += (dt / C) * (P + k * (Ta - T)
			+ epsl * epsc / (epsl + epsc - epsl * epsc) * sigma
				* A * (Ta * Ta * Ta * Ta - T * T * T * T)
			+ refrig.Refrig(T, Ta));
	    }
	    t = tNew;
	    return T;
	}

	public void setC(double sC) {
	    C = sC;
	}

	public void setk(double sk) {
	    k = sk;
	}

	public void setA(double sA) {
	    A = sA;
	}

	public void setTa(double sTa) {
	    Ta = sTa;
	}

	public void settMax(double stMax) {
	    tMax = stMax;
	}

	public void setepsl(double sepsl) {
	    epsl = sepsl;
	}

	public void setepsc(double sepsc) {
	    epsc = sepsc;
	}

	public double getC() {
	    return C;
	}

	public double getk() {
	    return k;
	}

	public double getA() {
	    return A;
	}

	public double getTa() {
	    return Ta;
	}

	public double gettMax() {
	    return tMax;
	}

	public double getepsl() {
	    return epsl;
	}

	public double getepsc() {
	    return epsc;
	}
    }

    // Refrigerator class emulates an imperfect heat pump
    static class Refrigerator {
	/**
	 * Rows are {extracted power, load temperature}, ascending in temperature. Refrig interpolates
	 * power by temperature.
	 */
	private double R[][] = new double[][] { { 0.0, 105.0 }, { 13.0, 106.8 },
		{ 32.0, 109.3 }, { 51.0, 111.8 }, { 72.0, 115.8 },
		{ 86.0, 120.7 }, { 92.0, 123.0 }, { 96.0, 126.7 },
		{ 101.0, 130.7 }, { 104.0, 135.7 }, { 106.0, 143.7 },
		{ 109.0, 153.6 }, { 110.0, 154.8 }, { 111.0, 164.4 },
		{ 112.0, 180.0 }, { 113.0, 188.8 }, { 116.0, 194.8 },
		{ 126.0, 202.1 }, { 146.0, 210.0 }, { 155.0, 213.8 },
		{ 165.0, 220.0 }, { 400.0, 289.0 }, };
	private double Rout;
	private double Tanom = 290.0;
	/**
	 * Index of the last row, used for the upper bound.
	 */
	private int len = R.length - 1;

	public Refrigerator() {
	}

	public double Refrig(double Tl, double Th) {
	    // Outside the table's temperatures the end power is held, so the result stays between 0
	    // and -400.
	    if (Tl <= R[0][1]) {
		Rout = -R[0][0];
	    } else if (Tl >= R[len][1]) {
		Rout = -R[len][0];
	    } else {
		for (int j = 1; j <= len; j++) {
		    if ((Tl > R[j - 1][1]) && (Tl <= R[j][1])) {
			// Linear interpolation between the bracketing rows, negated as heat removed. Halfway
			// from 105.0 to 106.8 gives -6.5.
			Rout = -((Tl - R[j - 1][1]) * R[j][0]
				+ (R[j][1] - Tl) * R[j - 1][0])
				/ (R[j][1] - R[j - 1][1]);
			return Rout;
		    }
		}
	    }
	    return Rout;
	}

	public double getRout() {
	    return Rout;
	}
    }

    /**
     * Test and demonstration routine
     * @param args Test arguments (the first one is the output file path)
     * @throws IOException input / output error
     */

    public static void main(String args[]) throws IOException {

	if (args.length < 1) {
	    System.out.println("No output file specified");
	    System.exit(1);
	}

	FileWriter out = new FileWriter(new File(args[0]));

	// 400 samples 100 s apart cover 40000 s of simulated time.
	int steps = 400;
	double sTmp = 290.0;
	double sTa = 290;
	double sGn = 10.0;
	double sTc = 5000.0;
	double sSm = 200.0;
	double sTime = 0.0;

	Refrigerator myFrig = new Refrigerator();
	LoadSim myLoad = new LoadSim(sTmp, sTa, sTime, myFrig);

	PIController myPI = new PIController(sGn, sTc);
	myPI.setSmoothTime(sSm); // Set the smoothing length

	double[] mTmp = new double[1];
	// The first controller call sees the starting temperature.
	mTmp[0] = sTmp;
	String outText = "Time, Temperature, Smoothed, Heat, Integral, Rout \r\n";
	out.write(outText);

	for (int j = 0; j < steps; j++) {
	    double tm = 100.0 * j + sTime;
	    // The controller output is the heater power for the next interval, and the new load
	    // temperature becomes the next input.
	    double hout = myPI.performPI(mTmp, tm);
	    mTmp[0] = myLoad.newT(hout, tm);
	    double smT = myPI.getSmooth();
	    double intE = myPI.getIntegral();
	    double outR = myFrig.getRout();
	    outText = tm + ", " + mTmp[0] + "," + smT + ", " + hout + ", "
		    + intE + ", " + outR + "\r\n";
	    out.write(outText);
	}
	out.close();

    }

}
