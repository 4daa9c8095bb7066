// Stand-in of the platform's form operation status.
package kd.bos.bill;

public enum OperationStatus {
    VIEW, EDIT
}
