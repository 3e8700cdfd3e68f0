// A stand-in for the unserved library Firebase Realtime Database, written from this app's callers.
package com.google.firebase.database;

public class DatabaseError {
}
