// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope, written for this project:
// holds the outgoing SoapObject (bodyOut) and the reply's SoapPrimitive (bodyIn).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** true: the method's children are written in its default namespace, as .asmx services read them. */
    public boolean dotNet;
    public SoapObject bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }
}
