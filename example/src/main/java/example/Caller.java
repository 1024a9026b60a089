/*
 * Service interface the example client looks up in the SCA domain; CallerImpl passes its text on
 * to TOUPPER.
 */
package example;

public interface Caller {
    String call(String text);
}
