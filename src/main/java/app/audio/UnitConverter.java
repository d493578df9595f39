/*
 * Converts lengths and distances between unit systems by multiplying by a fixed factor stored for
 * each ordered pair of systems, with separate tables for lengths and for distances.
 */
package app.audio;

import app.geo.UnitSystem;

import java.util.Hashtable;

public class UnitConverter {

	/**
	 * Keys come from factorKey; only the two cross-system directions are stored in each table.
	 */
	private Hashtable<String, Double> lengthFactors;
	private Hashtable<String, Double> distanceFactors;
	
	public UnitConverter() {
		initFactors();
	}
	
	private void initFactors() {
		
		lengthFactors = new Hashtable<String, Double>();
		distanceFactors = new Hashtable<String, Double>();
		
		putFactor(lengthFactors, UnitSystem.METRIC, UnitSystem.IMPERIAL, 3.2808399);
		putFactor(lengthFactors, UnitSystem.IMPERIAL, UnitSystem.METRIC, 0.304799999536704);
		putFactor(distanceFactors, UnitSystem.METRIC, UnitSystem.IMPERIAL, 0.621371192);
		putFactor(distanceFactors, UnitSystem.IMPERIAL, UnitSystem.METRIC, 1.6093440006146922);
	
	}
	
	private void putFactor(Hashtable<String, Double> table, UnitSystem src, UnitSystem dst,
						   Double factor) {
		table.put(factorKey(src, dst), factor);
	}
	
	private Double lookupFactor(Hashtable<String, Double> table, UnitSystem src, UnitSystem dst) {
		// Equal systems short-circuit to 1.0, so identity pairs need no table entry.
		return src == dst ? 1.0 : table.get(factorKey(src, dst));
	}
	
	private String factorKey(UnitSystem src, UnitSystem dst) {
		// The key is ordered, so METRIC_IMPERIAL and IMPERIAL_METRIC are distinct entries.
		return String.format("%s_%s", src.name(), dst.name());
	}
	
	/**
	 * Only cross-system pairs are stored; a same-system pair keeps the value. For example, 100
	 * METRIC gives 328.08399 IMPERIAL.
	 */
	public double convertLength(UnitSystem src, UnitSystem dst, double value) {
		return value * lookupFactor(lengthFactors, src, dst);
	}
	
	/**
	 * Uses the distance table, e.g. 10 METRIC gives 10 × 0.621371192 = 6.21371192 IMPERIAL.
	 */
	public double convertDistance(UnitSystem src, UnitSystem dst, double value) {
		return value * lookupFactor(distanceFactors, src, dst);
	}
	
}
