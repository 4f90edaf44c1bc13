package com.mirabex.tunekast3.parsers;

import com.google.inject.Singleton;

/** The parsers' entry point that the video screens are given; the server answers are parsed by their models. */
@Singleton
public class ParserFactory {
}
