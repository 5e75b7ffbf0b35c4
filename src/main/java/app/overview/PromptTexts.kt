/*
 * Holds prompt text shared by the parts. CITATION_PROMPT sets the "F3:12-18" citation form and the
 * JSON Lines answer shape that the guides prompt appends at its end. NEED_PROMPT lets the model
 * ask for more files.
 */
package app.overview

/** Prompt text shared by every part. */
object PromptTexts {
    /**
     * How to cite the sources and how to write the answer: JSON Lines, the lines
     * that matter most first.
     */
    val CITATION_PROMPT =
        "Each source below has a short name (F1, F2\u2026) and each of its lines a number. Cite the lines a statement rests on\n" +
            "as \"F3:12-18\" (or \"F3:12\" for one line); a statement is kept only when its lines say it. One claim per statement:\n" +
            "a second fact is a second statement. Write fewer rather than guess: no line at all for a list is a right answer.\n" +
            "Backticks for code names, commands and paths; no other markup.\n" +
            "Answer in JSON Lines: one JSON object on each line and nothing else, no array around them, no code fence, no\n" +
            "sentence before or after. \"in\" names the list a line belongs to. Write the lines that matter most first: each is\n" +
            "shown to the reader the moment it is written."

    /**
     * The model may write at most 4 "need" lines, before any others. Each names a file path and,
     * for a long file, a heading. The text says these are shown and the question is asked once
     * more.
     */
    val NEED_PROMPT =
        "If one of the files not shown, or the part left out of a long file, would change your answer, ask for it with a\n" +
            "line {\"in\":\"need\",\"file\":\"<its path>\",\"section\":\"<a heading of it, for one section of a long file>\"}: at most\n" +
            "4 such lines, written first. You will then be shown them and asked once more. Ask only when what you\n" +
            "were shown is not enough to answer."
}
