/*
 * Checked exception whose message describes an invalid date.
 */
package ch.corridor5.opm.utilities;

class InvalidDateException extends Exception {

    public InvalidDateException(String message) {
        super(message);
    }

}
