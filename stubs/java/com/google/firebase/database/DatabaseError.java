// Stands in for the Firebase Realtime Database DatabaseError (see FirebaseDatabase). The local
// tree never fails, so nothing creates one.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {}
}
