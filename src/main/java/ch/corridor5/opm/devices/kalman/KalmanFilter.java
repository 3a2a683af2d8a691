package ch.corridor5.opm.devices.kalman;

// Implements a linear Kalman filter.

public class KalmanFilter {
	/**
	 * Counted only; the filter maths never reads it.
	 */
	protected int timestep; 				// try to keep track of which step we're on
	
	// Set all these matrices manually.
	protected Matrix state_transition; 			// aka F_k
	protected Matrix observation_model; 		// aka H_k
	protected Matrix process_noise_covariance; 	// aka Q_k (SIGMA x)
	protected Matrix observation_noise_covariance; // Aka R_k (SIGMA z)

	// This will be updated on each iteration.
	protected Matrix observation; 					// aka z_k

	// Intermediate matrices. Exposed because they may
	// be worth inspecting.
	protected Matrix predicted_state; 				// aka xhat_k^- or xbar_k
	protected Matrix predicted_estimate_covariance; 	// aka P_k^-
	
	protected Matrix innovation; 					// aka \tilde{y}_k
	protected Matrix innovation_covariance; 			// aka S_k

	protected Matrix inverse_innovation_covariance;	// aka S_k^-1

	protected Matrix optimal_gain; 					// aka K_k

	// Output matrices.
	protected Matrix state_estimate;		// aka x_k or xhat_k
	protected Matrix estimate_covariance; 	// aka P_k

	// Scratch matrices.
	protected Matrix vertical_scratch;
	protected Matrix small_square_scratch;
	protected Matrix big_square_scratch;

	protected int stateDimension;
	protected int observationDimension;

	/**
	 * State has state_dimension rows and observations have observation_dimension rows. Every model
	 * matrix must be filled in by the caller before the first update().
	 */
	public KalmanFilter(int state_dimension, int observation_dimension){
		this.stateDimension = state_dimension;
		this.observationDimension = observation_dimension;

		// Initialize all matrices to the correct size.
		state_transition = new Matrix(state_dimension, state_dimension);
		observation_model = new Matrix(observation_dimension, state_dimension);
		process_noise_covariance = new Matrix(state_dimension, state_dimension);
		observation_noise_covariance = new Matrix(observation_dimension, observation_dimension);
		observation = new Matrix(observation_dimension, 1);

		predicted_state = new Matrix(state_dimension, 1);
		predicted_estimate_covariance = new Matrix(state_dimension, state_dimension);
		
		innovation = new Matrix(observation_dimension, 1);
		innovation_covariance = new Matrix(observation_dimension, observation_dimension);
		inverse_innovation_covariance = new Matrix(observation_dimension, observation_dimension);
		
		optimal_gain = new Matrix(state_dimension, observation_dimension);
		
		state_estimate = new Matrix(state_dimension, 1);
		estimate_covariance = new Matrix(state_dimension, state_dimension);

		vertical_scratch = new Matrix(state_dimension, observation_dimension);
		small_square_scratch = new Matrix(observation_dimension, observation_dimension);
		big_square_scratch = new Matrix(state_dimension, state_dimension);
	}

	/**
	 * predict must run first: estimate reads predicted_state and predicted_estimate_covariance
	 * from it.
	 */
	public void update(){
		predict();
		estimate();
	}

	public void predict(){
		timestep++;

		// predict state: x' = Fx
		predicted_state = Matrix.multiply(state_transition, state_estimate);
		
		// predict state covariance: P' = F P F^T + Q
		big_square_scratch = Matrix.multiply(state_transition, estimate_covariance);
		predicted_estimate_covariance = Matrix.multiplyByTranspose(big_square_scratch, state_transition);
		predicted_estimate_covariance = Matrix.add(predicted_estimate_covariance, process_noise_covariance);
	}

	void estimate(){
		// Calculate innovation (difference between predicted observation and actual observation).
		innovation = Matrix.multiply(observation_model, predicted_state);
		innovation = Matrix.subtract(observation, innovation); 
		//innovation = z_k - Hx
	
		// Calculate innovation covariance with the observation noise:
		// S = (H P H^T) + R
		vertical_scratch = Matrix.multiplyByTranspose(predicted_estimate_covariance, observation_model);
		innovation_covariance = Matrix.multiply(observation_model, vertical_scratch);
		innovation_covariance = Matrix.add(innovation_covariance, observation_noise_covariance);
		
		// Invert the innovation covariance.
		inverse_innovation_covariance = Matrix.destructiveInvert(innovation_covariance);

		// Calculate the optimal Kalman gain:
		// K = P H^T S^-1
		optimal_gain = Matrix.multiply(vertical_scratch, inverse_innovation_covariance);
		
		// Update the estimate with new observation
		// x = x' + K y
		state_estimate = Matrix.multiply(optimal_gain, innovation);
		state_estimate = Matrix.add(state_estimate, predicted_state);
		
		// P = (I - K H) P'
		big_square_scratch = Matrix.multiply(optimal_gain, observation_model);
		// Turns K H into I - K H in place before it multiplies P'.
		big_square_scratch.subtractFromIdentity();
		estimate_covariance = Matrix.multiply(big_square_scratch, predicted_estimate_covariance);
	}
}
