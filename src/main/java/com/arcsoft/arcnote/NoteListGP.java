package com.arcsoft.arcnote;

/**
 * The note list under the name that StartPage and GuidePageGP start.
 */
public class NoteListGP extends NoteList {
}
