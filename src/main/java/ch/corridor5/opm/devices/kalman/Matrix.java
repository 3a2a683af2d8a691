package ch.corridor5.opm.devices.kalman;

import java.lang.reflect.Array;

/**
 * Dense matrix of doubles stored as data[row][column], with its size fixed at construction. The
 * asserts are checked only when the JVM runs with assertions enabled. Otherwise, mismatched sizes
 * either throw ArrayIndexOutOfBoundsException or read only the overlapping cells.
 */
public class Matrix {

	/**
	 * Contains the actual data of this matrix object.
	 */
	protected double[][] data;
	
	/**
	 * Number of rows in this matrix.
	 */
	private int mRows;
	
	/**
	 * Number of columns in this matrix.
	 */
	private int mCols;

	/**
	 * Creates a new matrix with all values initialized to zero.
	 * @param rows Number of rows in the matrix.
	 * @param cols Number of columns in the matrix.
	 */
	public Matrix(int rows, int cols) {
		
		// Set the number of rows and columns.
		mRows = rows;
		mCols = cols;

		// Create the matrix data and initialize to zero.
		int sizes[] = { rows, cols };

		// Builds a rectangular double[rows][cols]. A negative size throws
		// NegativeArraySizeException. Java already fills new double arrays with 0.0, and the loop
		// below writes the same value explicitly.
		data = (double[][]) Array.newInstance(double.class, sizes);
		for (int n = 0; n < mRows; n++) {
			for (int m = 0; m < mCols; m++) {
				data[n][m] = 0f;
			}
		}
	}
	
	/**
	 * Getter for number of rows in this matrix.
	 * @return Number of rows in this matrix.
	 */
	public int getRows() {
		return mRows;
	}

	/**
	 * Getter for number of columns in this matrix.
	 * @return Number of columns in this matrix.
	 */
	public int getColumns() {
		return mCols;
	}
	
	/**
	 * Fill the matrix values with the values indicated in the array. 
	 * @param values Array containing the values to set the matrix.
	 */
	public void set_matrix(double[] values) {
		// Values are taken in row-major order. For a 2x3 matrix, values[0..2] fill row 0 and
		// values[3..5] fill row 1. A shorter array leaves the remaining cells unchanged, and extra
		// values are ignored.
		int counter = 0;
		for (int n = 0; n < this.mRows; n++) {
			for (int m = 0; m < this.mCols; m++) {
				if (counter < values.length) {
					this.data[n][m] = values[counter++];
				} else {
					return;
				}
			}
		}
	}
	
	/**
	 * Uses the current matrix object and turns it into an identity matrix by
	 * setting the values on the diagonal to 1.
	 */
	public void setIdentity() {

		// An identity matrix is square by definition of the identity matrix.
		assert (this.getRows() == this.getColumns());

		// Set all data entries to zero except those on the diagonal which are set to 1.
		for (int n = 0; n < this.mRows; n++) {
			for (int m = 0; m < this.mCols; m++) {
				if (n == m) {
					this.data[n][m] = 1f;
				} else {
					this.data[n][m] = 0f;
				}
			}
		}
	}

    /**
     * Create a clone. 
     * @param input Input matrix to be cloned.
     * @return The cloned matrix.
     */
	public Matrix clone(Matrix input) {
		
		// Create a new matrix and set the data to match the input matrix.
		Matrix clonedMatrix = new Matrix(mRows, mCols);
		// The copy takes this matrix's size, not the input's. The input needs at least as many
		// rows and columns, or indexing throws.
		for (int n = 0; n < mRows; n++) {
			for (int m = 0; m < mCols; m++) {
				clonedMatrix.data[n][m] = input.data[n][m];
			}
		}
		
		return clonedMatrix;
	}
	
	/**
	 * Prints the matrix to the screen in a user-readable format.
	 */
	public void print() {

		for (int n = 0; n < this.mRows; n++) {

			for (int m = 0; m < this.mCols; m++) {

				if (m > 0) {
					System.out.print(" ");
				}

				System.out.print(this.data[n][m]);
			}

			// Ended a row of printing, so feed in a new line.
			System.out.println();
		}
	}

	/**
	 * Adds two matrices together and returns their sum in a new matrix.
	 * @param a A matrix for the addition
	 * @param b A matrix for the addition
	 * @return The result of a + b
	 */
	public static Matrix add(Matrix a, Matrix b) {

		// The matrices are both of dimension rows x columns, so assert these dimensions.
		assert (a.mRows == b.mRows);
		assert (a.mCols == b.mCols);

		// Prepare the result matrix to store the data. Result dimensions are same as parameters dimension.
		Matrix resultMatrix = new Matrix(a.mRows, a.mCols);

		// Add all entries in one go.
		for (int n = 0; n < a.mRows; n++) {
			for (int m = 0; m < a.mCols; m++) {
				resultMatrix.data[n][m] = a.data[n][m] + b.data[n][m];
			}
		}

		return resultMatrix;
	}
	
	/**
	 * Subtracts two matrices and returns their difference in a new matrix.
	 * @param a A matrix for the subtraction.
	 * @param b A matrix for the subtraction.
	 * @return The result of a - b.
	 */
	public static Matrix subtract(Matrix a, Matrix b) {

		// The matrices are both of dimension rows x columns, so assert these dimensions.
		assert (a.mRows == b.mRows);
		assert (a.mCols == b.mCols);

		// Prepare the result matrix to store the data. The result dimensions are same as the parameter dimensions.
		Matrix resultMatrix = new Matrix(a.mRows, a.mCols);

		// Subtract all entries in one go.
		for (int n = 0; n < a.mRows; n++) {
			for (int m = 0; m < a.mCols; m++) {
				resultMatrix.data[n][m] = a.data[n][m] - b.data[n][m];
			}
		}

		return resultMatrix;
	}
	
	/**
	 * Will perform the following operation I - this. In other words it will subtract all elements
	 * in this matrix from the identity equivalent.
	 * Normally this matrix is in square format and values on the diagonal are less than one.
	 * Note that method operates directly on this matrix object, modifying it in-place.
	 */
	public void subtractFromIdentity() {

		// Assert this matrix is square (matches the dimension of the identity matrix).
		assert (mRows == mCols);

		// Subtract all entries from the identity matrix.
		for (int n = 0; n < mRows; n++) {
			// Computes I - this in place. For example, a diagonal 0.2 becomes 0.8 and an
			// off-diagonal 0.3 becomes -0.3.
			for (int m = 0; m < this.mCols; m++) {
				if (n == m) {
					data[n][m] = 1f - data[n][m];
				}
				else {
					data[n][m] = 0f - data[n][m];
				}
			}
		}
	}
			

	/**
	 * Multiplies two matrices and returns their product in a new matrix.
	 * @param a A matrix for the multiplication.
	 * @param b A matrix for the multiplication.
	 * @return The result of a * b.
	 */
	public static Matrix multiply(Matrix a, Matrix b) {

		// Assert that the number of a.m columns is equal to b.m rows.
		assert (a.mCols == b.mRows);

		// Prepare the result and set it to zero.
		Matrix resultMatrix = new Matrix(a.mRows, b.mCols);

		// Perform the matrix multiplication. Complexity is m*n*k where m, n, k
		// are the matrix dimensions.
		for (int n = 0; n < resultMatrix.mRows; n++) {
			for (int m = 0; m < resultMatrix.mCols; m++) {

				// Initialize the result cell.
				resultMatrix.data[n][m] = 0f;

				// Perform the summation.
				for(int k = 0; k < a.mCols; ++k) {
					// result[n][m] is the dot product of row n of a and column m of b. For
					// example, 2x3 times 3x4 gives 2x4.
					resultMatrix.data[n][m] += a.data[n][k] * b.data[k][m];
				}
			}
		}

		return resultMatrix;
	}
	
	/**
	 * Multiplies one matrix by the transpose of another, obtaining a matrix-times-transpose product.
	 * The summation actually implements the transpose operation as well by indexing the columns instead of rows
	 * when accessing one of the data spaces.
	 * @param a One of the matrices to multiply - data not modified.
	 * @param b The other matrix to multiply - data not modified, only transposed.
	 * @return The matrix-times-transpose product.
	 */
	public static Matrix multiplyByTranspose(Matrix a, Matrix b) {

		// Assert that the number of a.m columns is equal to b.m columns.
		assert (a.mCols == b.mCols);

		// Prepare the result and set it to zero.
		Matrix resultMatrix = new Matrix(a.mRows, b.mRows);

		// Perform the matrix multiplication. 
		for (int n = 0; n < resultMatrix.mRows; n++) {
			for (int m = 0; m < resultMatrix.mCols; m++) {

				// Initialize the result cell.
				resultMatrix.data[n][m] = 0f;

				// Perform the summation.
				for(int k = 0; k < a.mCols; ++k) {
					// Reading b[m][k] uses row m of b as a column, so this equals multiply(a,
					// transpose(b)) without allocating the transpose. For example, a 2x3 and b 4x3
					// give 2x4.
					resultMatrix.data[n][m] += a.data[n][k] * b.data[m][k];
				}
			}
		}

		return resultMatrix;
	}


	/**
	 * Transpose the input matrix into the output matrix.
	 * @param input The matrix to transpose - data not modified.
	 * @param output The transposed matrix - data deleted and overwritten.
	 */
	public static void transpose(Matrix input, Matrix output) {

		assert (input.mRows == output.mCols);
		assert (input.mCols == output.mRows);

		for (int n = 0; n < input.mRows; n++) {
			for (int m = 0; m < input.mCols; m++) {
				// The output must already have swapped dimensions. Every output cell is written,
				// so its previous contents never survive.
				output.data[m][n] = input.data[n][m];
			}
		}
	}

	/**
	 * Checks to matrices for pair-wise equality using a tolerance for the comparison. If the two matrices have
	 * data which have the same values within the scope of the tolerance parameter for all entries, they will
	 * be considered equal.
	 * 
	 * @param a A matrix to compare with the other matrix for equality.
	 * @param b A matrix to compare with the other matrix for equality.
	 * @param tolerance Used to compare cell by cell to determine equality.
	 * @return True if the two matrices are considered equal, false otherwise.
	 */
	public static boolean equals(Matrix a, Matrix b, double tolerance) {

		// Assert both matrices have the same row/column size.
		assert (a.mRows == b.mRows);
		assert (a.mCols == b.mCols);

		// The matrices are equal if all their entries are the same within a certain tolerance
		// which gives us a little margin of error when comparing floating point numbers that might
		// be different due to rounding.
		for (int n = 0; n < a.mRows; n++) {
			for (int m = 0; m < a.mCols; m++) {
				// The tolerance is absolute and applies per cell. A difference exactly equal to
				// the tolerance still counts as equal.
				if (Math.abs(a.data[n][m] - b.data[n][m]) > tolerance) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Scale the matrix by multiplying all elements by the same and nonzero real scalar.
	 * @param m The matrix to multiply - note m is modified.
	 * @param scalar Multiply all elements of m by this value.
	 */
	public static void scale(Matrix m, double scalar) {

		assert (scalar != 0);

		for (int n = 0; n < m.mRows; n++) {
			for (int l = 0; l < m.mCols; l++) {
				m.data[n][l] *= scalar;
			}
		}

	}
	
	/**
	 * Swaps two rows in a matrix.
	 * 
	 * @param r1 One row to swap.
	 * @param r2 Other row to swap.
	 */
	public void swapRows(int r1, int r2) {

		// Assert not referring to the same row.
		assert (r1 != r2);
		
		double val;
		for (int n = 0; n < this.mCols; n++) {
			// The temporary value keeps row r1's entry before it is overwritten.
			val = this.data[r1][n];
			this.data[r1][n] = this.data[r2][n];
			this.data[r2][n] = val;
		}
	}

	/**
	 * Multiply all entries in a row of a matrix by a nonzero real scalar.
	 * @param m The matrix to scale - data modified.
	 * @param r Array offset for row to scale.
	 * @param scalar Scale by this value.
	 */
	public static void scaleRow(Matrix m, int r, double scalar) {

		assert (scalar != 0);

		for (int n = 0; n < m.mCols; n++) {
			m.data[r][n] *= scalar;
		}
	}

	/**
	 * Add a multiple of one row to another row of a matrix.
	 * 
	 * @param m The matrix to scale - data modified.
	 * @param r1 Offset of row to modify.
	 * @param r2 Offset of source row.
	 * @param scalar Scale row r2 by this constant and add to row r1
	 */
	public static void shearRow(Matrix m, int r1, int r2, double scalar) {

		assert (r1 != r2);

		for (int n = 0; n < m.mCols; n++) {
			// Row r1 gains scalar times row r2, and row r2 is left unchanged.
			m.data[r1][n] += m.data[r2][n] * scalar;
		}
	}
	
	/**
	 * Create an inverse of a matrix using Gauss-Jordan elimination.
	 * This method will destroy the input matrix in the process.
	 * 
	 * @param input The matrix to invert. The data in this matrix will be destroyed.
	 * @return The inverse of the input matrix, or null if the matrix is singular.
	 */
	public static Matrix destructiveInvert(Matrix input) {

		// Assert both matrices are square.
		assert(input.mRows == input.mCols);
		
		// Create the identity matrix; I.
		Matrix output = new Matrix(input.mRows, input.mRows);
		// Every row operation applied to input is mirrored on output. When input has been reduced
		// to I, output holds the inverse.
		output.setIdentity();

		// Turn the input matrix into the identity matrix using 3 elementary row operations:
		// Step 1: Swap rows.
		// Step 2: Multiply a row by a non-zero scalar.
		// Step 3: Add one row to a multiple of another.
		for (int k = 0; k < input.mRows; k++) {

			// First check for the pathological case where a diagonal value
			// is zero.
			if (input.data[k][k] == 0) {

				// Scan the matrix downwards in the column of interest.
				int r;
				// The search for a replacement pivot goes downwards only, because the rows above
				// already hold finished pivots. The zero test is exact, so a tiny non-zero pivot
				// is used as it is.
				for (r = k + 1; r < input.mRows; r++) {
					if (input.data[r][k] != 0) {
						break;
					}
				}

				// If we hit the bottom of the matrix then it is singular.
				// We are done.
				if (r == input.mRows) {
					// On a singular matrix the input is left partially reduced.
					return null;
				}

				// We have found a non-zero entry, so swap the rows.
				input.swapRows(k, r);
				output.swapRows(k, r);
			}

			// Multiply the row to make the diagonal element 1.
			double scalar = 1 / input.data[k][k];
			
			// Scale the row by the multiplied scalar.
			input.scaleRow(input, k, scalar);
			// Both matrices are scaled by the same factor to keep the pair consistent. A pivot of
			// 4 gives a scalar of 0.25.
			output.scaleRow(output, k, scalar);

			// Hit the matrix with elementary row add operations to transform
			// the input into the identity. This will make all non-diagonal
			// elements zero.
			for (int n = 0; n < input.mRows; n++) {
				if (k != n) {
					// Row k now has 1 in column k. Adding -x times row k therefore zeroes column k
					// in row n; an entry of 3 means adding -3 times row k.
					double shear_needed = -input.data[n][k];
					input.shearRow(input, n, k, shear_needed);
					output.shearRow(output, n, k, shear_needed);
				}
			}
		}

		// At this point the input has been turned into the identity.
		return output;
	}
}
