package com.melbevel.utils;

class tt extends Exception{
}
