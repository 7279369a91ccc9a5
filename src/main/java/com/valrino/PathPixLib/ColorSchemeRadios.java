/*
 * Keeps a radio group of three buttons in step with a colour theme, mapping each button id to
 * MUTED, BRIGHT or FADED and back. The initial theme is checked at construction.
 */
package com.valrino.PathPixLib;

import android.widget.RadioGroup;

    class ColorSchemeRadios
    {
        private final RadioGroup radioGroup;
        private final int mutedId
            , brightId
            , fadedId;

        ColorSchemeRadios(OptionsActivity.OptionsViews views, PuzzleStore.ColorTheme initialScheme)
        {
            radioGroup = views.colorSchemeGroup;
            mutedId = views.mutedButtonId;
            brightId = views.brightButtonId;
            fadedId = views.fadedButtonId;
            radioGroup.check(idForScheme(initialScheme));
        }

        /**
         * Any id other than the three, including the -1 that a group with nothing checked reports,
         * gives null.
         */
        private PuzzleStore.ColorTheme schemeForId(int id)
        {
            PuzzleStore.ColorTheme result = null;
            if ( id == mutedId ) {
                result = PuzzleStore.ColorTheme.MUTED;
            } else if ( id == brightId ) {
                result = PuzzleStore.ColorTheme.BRIGHT;
            } else if ( id == fadedId ) {
                result = PuzzleStore.ColorTheme.FADED;
            }
            return result;
        }

        /**
         * A null theme gives 0.
         */
        private int idForScheme(PuzzleStore.ColorTheme scheme)
        {
            int result = 0;
            if ( scheme != null ) switch (scheme)
            {
                case MUTED:
                    result = mutedId;
                    break;
                case BRIGHT:
                    result = brightId;
                    break;
                case FADED:
                    result = fadedId;
                    break;
            }
            return result;
        }

        PuzzleStore.ColorTheme getScheme()
        {
            return schemeForId(radioGroup.getCheckedRadioButtonId());
        }

        /**
         * Does nothing when the checked theme already matches; otherwise the group is cleared
         * before the new button is checked.
         */
        void setScheme(PuzzleStore.ColorTheme scheme)
        {
            if ( scheme != getScheme() )
            {
                radioGroup.clearCheck();
                radioGroup.check(idForScheme(scheme));
            }
        }

    }//ColorSchemeRadios
