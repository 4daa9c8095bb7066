// Stand-in of the platform's bill operation status.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW;

    public String getValue() {
        return name();
    }
}
