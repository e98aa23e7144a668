/*
 * Stand-in for the driver class under its other name, which the program loads for net service
 * names: the same stand-in driver as oracle.jdbc.driver.OracleDriver.
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
