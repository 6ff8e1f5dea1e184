/*
 * Remote interface whose one method maps an Argument to a Result.
 */
package it.classlist;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Service extends Remote {
    Result call(Argument argument) throws RemoteException;
}
