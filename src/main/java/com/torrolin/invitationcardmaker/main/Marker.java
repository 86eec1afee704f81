package com.torrolin.invitationcardmaker.main;

//marker interface

public interface Marker {

}
