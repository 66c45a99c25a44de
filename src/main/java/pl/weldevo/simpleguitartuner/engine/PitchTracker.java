package pl.weldevo.simpleguitartuner.engine;

import java.util.ArrayList;
import java.util.Collections;

import pl.weldevo.simpleguitartuner.pitch.PitchSample;
import pl.weldevo.simpleguitartuner.util.PitchMath;

/**
 * Smooths raw pitch samples into one estimate, bestSample. It keeps a sliding window of at most
 * windowSize accepted samples, oldest first.
 */
public class PitchTracker implements PitchFilter {

	private ArrayList<PitchSample> samples;  
	private int windowSize;
	private PitchSample bestSample;
	
	public PitchTracker(int windowSize) {
		// At least 5 makes windowSize / 2 at least 2. Any window that reaches the octave check
		// then holds a sample at size - 2.
		if (windowSize < 5)
			throw new IllegalArgumentException("windowSize must be greater than 4");
		
		this.windowSize = windowSize;
		// An empty sample stands as the estimate until the first accepted sample arrives.
		this.bestSample = new PitchSample();
		this.samples = new ArrayList<PitchSample>();
	}
	
	public PitchTracker() {
		this(7);
	}

	/**
	 * Resets the auto tuner logic
	 */
	private void clear(){
		// Only the window is cleared. bestSample stays, so getFrequency keeps returning the last
		// estimate.
		samples.clear();
	}
	
	private static PitchSample last(ArrayList<PitchSample> data) {
		return data.get(data.size() - 1);
	}
	
	private static PitchSample maxByAmplitude(ArrayList<PitchSample> data) {
		@SuppressWarnings("unchecked")
		ArrayList<PitchSample> vals = (ArrayList<PitchSample>) data.clone();
		Collections.sort(vals, (a, b) -> Float.compare(a.getAmplitude(), b.getAmplitude()));
		return last(vals);
	}
	
	/**
	 * @return sample with the maximum clarity, or an empty sample if there are none.
	 */
	static PitchSample maxByClarity(ArrayList<PitchSample> data) {
		@SuppressWarnings("unchecked")
		ArrayList<PitchSample> vals = (ArrayList<PitchSample>) data.clone();
		PitchSample maxSample;
		if (vals.size() > 0) {
			Collections.sort(vals, (a, b) -> Double.compare(a.getClarity(), b.getClarity()));
			maxSample = last(vals);
		} else {
			maxSample = new PitchSample();
		}
		return maxSample;
	}
	
	/** Resolves a suspected octave error by keeping the loudest of the previous
	 * best sample and the two latest samples. */
	private void resolveOctaveError(PitchSample sample1, PitchSample sample2) {

	    //The previous best sample is slightly penalised before the comparison.
	    
		samples.clear();
		// The previous best loses 0.05 amplitude. A new sample just as loud as it therefore wins.
		bestSample.setAmplitude(bestSample.getAmplitude() - 0.05f);
		// The window restarts from these three samples.
		samples.add(bestSample.clone());
		samples.add(sample1);
		samples.add(sample2);
		
		bestSample = maxByAmplitude(samples);
	}

	/**
	 * Ignores quiet samples and samples below 20 Hz; the rest are kept in a
	 * sliding window of the latest samples.
	 */
    @Override
	public void addSample(PitchSample sample) {
		// A copy is kept, so the caller may reuse its sample object.
		sample = sample.clone();
        if (sample.getAmplitude() > 0.1f && sample.getFrequency() >= 20f) {
			// Once full, the newest is appended and the oldest dropped, so the size stays at
			// windowSize.
			if (samples.size() == windowSize) {
				samples.add(sample);
				samples.remove(0);                                           
			} else {
				samples.add(sample);
			}
			updateEstimate(sample);
		}
	}

    /**
	 * True if the two samples are less than 50 cents apart.
	 */
    static boolean isSameNote(PitchSample sample1, PitchSample sample2) {
    	
    		float frequency1 = sample1.getFrequency();
    		float frequency2 = sample2.getFrequency();
    		
            // 50 cents is half a semitone. For example, 440 Hz and 452 Hz are about 46.6 cents
            // apart and count as the same note.
            double diff = Math.abs(PitchMath.frequencyToCents(frequency1) - PitchMath.frequencyToCents(frequency2));
            return diff < 50f;
    	
    }

	/**
	 * First check if the new sample is an octave error,
	 * else update the current estimate.
	 */
    
	private void updateEstimate(PitchSample sloppySample) {

		int size = samples.size();

		if (size > 0) {

			// With the default window of 7, the first 3 samples simply take the loudest one.
			if (size < windowSize / 2) {
				bestSample = maxByAmplitude(samples).clone();
			} else {

				// The newest sample was just appended, so size - 2 is the sample before it.
				PitchSample lastSample = samples.get(size - 2);
				
                if (isOctaveJump(sloppySample, lastSample)) {
					resolveOctaveError(sloppySample, lastSample);
				} else {

                    PitchSample maxClarityPitchSample = maxByClarity(samples);
					PitchSample maxEnergyPitchSample = maxByAmplitude(samples);

					boolean isTrueTone = isSameNote(sloppySample, maxClarityPitchSample) &&
                                         isSameNote(sloppySample, maxEnergyPitchSample);

					if (isTrueTone) {
						adjustEstimate(sloppySample, maxEnergyPitchSample, 0.0f);
					} else {
                        updateFromHarmonics(maxClarityPitchSample, maxEnergyPitchSample, sloppySample);
					}
				}
			}
		}
	}

	private boolean isOctaveJump(PitchSample sloppySample, PitchSample lastSample) {
		
        boolean isSame = isSameNote(sloppySample, bestSample);
        // A different note arriving more than 1500 ms after the current best always counts as a
        // jump.
        if (sloppySample.getTimestamp() - bestSample.getTimestamp() > 1500 && isSame == false)
            return true; //a different note after more than 1500 ms replaces the estimate
                    
        //only a sample clearly more confident than the previous one counts as a jump
        if (exceedsBy(sloppySample, lastSample, 2f)) {
            
            if (isSame){
                return false;
            }
            
            boolean isMuchHigher = sloppySample.getAmplitude() > bestSample.getAmplitude() + 0.05f;
            //a louder higher harmonic is not treated as an octave error
            return !(isHarmonicOf(sloppySample.getFrequency(), bestSample.getFrequency()) && isMuchHigher);
        }
		return false;
	}

	private void adjustEstimate(PitchSample sloppySample, PitchSample maxSample, float bias) {
		// The bias favours the newest sample: 0 when it agrees with both the clearest and loudest
		// samples, 0.05 otherwise.
		PitchSample chosenSample = (sloppySample.getAmplitude() + bias > maxSample.getAmplitude()) ? sloppySample : maxSample;
		
		boolean isHarmonic = isHarmonicOf(chosenSample.getFrequency(), bestSample.getFrequency());
		
		// A candidate that is a harmonic or subharmonic of the current estimate is ignored, so the
		// estimate does not flip octaves.
		if (! isHarmonic) {
			bestSample = chosenSample;
		}
	}

	private boolean exceedsBy(PitchSample challenger, PitchSample challengee, float bias) {
        return challenger.getClarity() > challengee.getClarity() + bias;
	}

    private void updateFromHarmonics(PitchSample maxClaritySample, PitchSample maxEnergySample, PitchSample sloppySample) {
    	
        if (isSameNote(sloppySample, maxEnergySample)){
            adjustEstimate(sloppySample, maxEnergySample, 0.05f);
        }else if (isSameNote(sloppySample, maxClaritySample)){
            adjustEstimate(sloppySample, maxClaritySample, 0.05f);
        }
    }

	@Override
	public float getFrequency() {
		return bestSample.getFrequency();
	}

	@Override
	public void reset() {
		clear();
	}

	private static boolean isHarmonicOf(float frequency, float tempFrequency) {

        // The bands are about 2x, 3x, 1/2 and 1/3 of the estimate. For 110 Hz they are 198–242,
        // 297–363, 49.5–60.5 and 33.55–41.25 Hz.
        return (tempFrequency * 1.8f < frequency && frequency < tempFrequency * 2.2f) ||

               (tempFrequency * 2.7f < frequency && frequency < tempFrequency * 3.3f) ||
        
               (tempFrequency * 0.45f < frequency && frequency < tempFrequency * 0.55f) ||
        
               (tempFrequency * 0.305f < frequency && frequency < tempFrequency * 0.375f);

    }
}
