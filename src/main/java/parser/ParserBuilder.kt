package parser

/** Builds the parsers of a media source; handed to the parser factory that it configures. */
class ParserBuilder
