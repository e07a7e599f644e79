/*
 * Covers comments, questions to the speaker and quizzes, each reached from the page of activity 1
 * by fromLecture with a member, a button id and the screen expected. Every test acts through
 * dialogs and freshly built row views, then checks the list count, the latest toast, or the fake
 * server's comments, questions and quizzes tables. The same seeded data gives different lists per
 * member: DIEGO sees one question, while ANA, who has a pending one, and BRUNO_STAFF see two. The
 * quiz test chains the answer dialog into a second QuizActivity that must open the results page.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizResultFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs F1-F3, G1-G5 and H1-H3: comments, questions to the speaker, and quizzes. */
public class InteractionJobsTest extends AppTestCase {

    /**
     * Looks the list up again on every call, so the conditions passed to await read the list of
     * the current layout.
     */
    private static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * A null convertView makes the adapter bind a new row for the position, so button clicks act
     * on current data rather than on a recycled view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void f1_f2_readAndPostComments() throws Exception {
        LectureCommentsActivity comments = fromLecture(ANA, 1, R.id.actionSeeComments, LectureCommentsActivity.class);
        // The seeded data holds one comment. After posting, the count goes from 1 to 2 and
        // toastCommentSent appears.
        await(() -> list(comments).getCount() == 1);
        assertEquals("Great start!", ((android.widget.TextView) row(list(comments), 0).findViewById(R.id.commentText)).getText().toString());
        shadowOf(comments).clickMenuItem(R.id.action_send_message);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editComment, "Loved it");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list(comments).getCount() == 2);
        assertEquals(comments.getString(R.string.toastCommentSent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void f2_staffCannotComment() throws Exception {
        LectureCommentsActivity comments = fromLecture(BRUNO_STAFF, 1, R.id.actionSeeComments, LectureCommentsActivity.class);
        shadowOf(comments).clickMenuItem(R.id.action_send_message);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editComment, "As the organiser");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The staff post is refused with toastCannotBeStaff, so the comments table keeps only its
        // one seeded entry.
        await(() -> comments.getString(R.string.toastCannotBeStaff).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.table("comments").size());
    }

    @Test
    public void f3_deleteAComment() throws Exception {
        LectureCommentsActivity comments = fromLecture(CARLA, 1, R.id.actionSeeComments, LectureCommentsActivity.class);
        await(() -> list(comments).getCount() == 1);
        // Run as CARLA, the remove button on the seeded comment deletes it on the server too,
        // leaving no rows and an empty table.
        row(list(comments), 0).findViewById(R.id.remove).performClick();
        await(() -> list(comments).getCount() == 0);
        assertEquals(0, server.table("comments").size());
    }

    @Test
    public void g1_g2_readAndAskQuestions() throws Exception {
        QuestionerActivity questions = fromLecture(DIEGO, 1, R.id.actionSeeQuestions, QuestionerActivity.class);
        // Diego sees only the approved question.
        await(() -> list(questions).getCount() == 1);
        shadowOf(questions).clickMenuItem(R.id.action_add);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editQuestion, "Is there a recording?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new question lands as the second row and shows waitingForApproval, because it has
        // not been approved yet.
        await(() -> list(questions).getCount() == 2);
        assertTrue(shown(row(list(questions), 1).findViewById(R.id.waitingForApproval)));
    }

    @Test
    public void g3_g4_upvoteAnotherQuestionAndWithdrawMine() throws Exception {
        QuestionerActivity questions = fromLecture(ANA, 1, R.id.actionSeeQuestions, QuestionerActivity.class);
        await(() -> list(questions).getCount() == 2);
        // Ana already voted for Carla's question; her own is waiting for approval.
        Question carlas = (Question) list(questions).getItemAtPosition(0);
        row(list(questions), 0).findViewById(R.id.voteUp).performClick();
        assertEquals(questions.getString(R.string.toastAlreadyVoted), ShadowToast.getTextOfLatestToast());
        assertEquals("1", carlas.getVotes());

        // Row 1 is ANA's pending question. Removing it leaves one row and one stored question.
        row(list(questions), 1).findViewById(R.id.remove).performClick();
        await(() -> list(questions).getCount() == 1);
        assertEquals(1, server.table("questions").size());
    }

    @Test
    public void g3_upvoteSendsTheVote() throws Exception {
        QuestionerActivity questions = fromLecture(DIEGO, 1, R.id.actionSeeQuestions, QuestionerActivity.class);
        await(() -> list(questions).getCount() == 1);
        row(list(questions), 0).findViewById(R.id.voteUp).performClick();
        // The voters array grows from one, ANA's, to two with DIEGO. settle then lets the reloaded
        // list show "2".
        await(() -> server.table("questions").get(0).getAsJsonArray("voters").size() == 2);
        settle();
        assertEquals("2", ((Question) list(questions).getItemAtPosition(0)).getVotes());
    }

    @Test
    public void g5_staffApproveAQuestion() throws Exception {
        QuestionerActivity questions = fromLecture(BRUNO_STAFF, 1, R.id.actionSeeQuestions, QuestionerActivity.class);
        await(() -> list(questions).getCount() == 2);
        // Clicks approve on every row whose approved flag is "0". The seeded pending question is
        // at table index 1, so the wait checks that entry turning "1".
        for (int i = 0; i < list(questions).getCount(); i++)
            if (((Question) list(questions).getItemAtPosition(i)).getApproved().equals("0"))
                row(list(questions), i).findViewById(R.id.buttonApprove).performClick();
        await(() -> server.table("questions").get(1).get("approved").getAsString().equals("1"));
    }

    @Test
    public void h1_staffCreateAQuizWithItsOptions() throws Exception {
        QuizActivity quizzes = fromLecture(BRUNO_STAFF, 1, R.id.actionSeeQuizzes, QuizActivity.class);
        await(() -> list(quizzes).getCount() == 1);
        shadowOf(quizzes).clickMenuItem(R.id.action_add);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editQuestion, "Best room?");
        // Options are entered one per line. The expected JSON holds exactly two, so the trailing
        // newline must not add an empty option, and the server numbers the new options 3 and 4.
        type(dialog, R.id.editOptions, "Main hall\nRoom 1\n");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list(quizzes).getCount() == 2);
        assertEquals("[{\"quizOptionID\":3,\"text\":\"Main hall\"},{\"quizOptionID\":4,\"text\":\"Room 1\"}]",
                server.table("quizzes").get(1).get("options").toString());
    }

    @Test
    public void h2_h3_answerAQuizThenSeeItsResults() throws Exception {
        QuizActivity quizzes = fromLecture(ANA, 1, R.id.actionSeeQuizzes, QuizActivity.class);
        await(() -> list(quizzes).getCount() == 1);
        // The row click starts the answer screen with quizID 1. The same intent is used for both
        // DialogQuizActivity runs below.
        list(quizzes).performItemClick(row(list(quizzes), 0), 0, 0);
        Intent answer = shadowOf(quizzes).getNextStartedActivity();
        assertEquals(1, answer.getIntExtra("quizID", -1));
        DialogQuizActivity cancelled = start(DialogQuizActivity.class, answer);
        // The first run is cancelled. Idling the main looper lets the finish go through before
        // isFinishing is read.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        DialogQuizActivity dialogQuiz = start(DialogQuizActivity.class, answer);
        AlertDialog options = dialog();
        // Picking the first option should send the answer, finish the screen and show
        // toastThanksQuiz.
        options.getListView().performItemClick(options.getListView().getAdapter().getView(0, null, options.getListView()), 0, 0);
        await(dialogQuiz::isFinishing);
        assertEquals(dialogQuiz.getString(R.string.toastThanksQuiz), ShadowToast.getTextOfLatestToast());

        // Back on the list, the answered quiz shows its results.
        QuizActivity again = start(QuizActivity.class);
        // A fresh QuizActivity reloads the list. The condition also requires hasAnswered, because
        // the click below must open QuizResultFragment rather than the answer screen.
        await(() -> list(again).getCount() == 1 && ((Quiz) list(again).getItemAtPosition(0)).hasAnswered());
        list(again).performItemClick(row(list(again), 0), 0, 0);
        settle();
        assertTrue(again.currentFragment instanceof QuizResultFragment);
        ListView results = (ListView) again.currentFragment.getView().findViewById(R.id.listView);
        await(() -> results.getCount() == 2);
        // The results list has one row per option, and the first option counts ANA's single
        // answer.
        assertEquals(1, ((Quiz.Option) results.getItemAtPosition(0)).count);
        assertEquals(GlobalContents.getGlobalContents(app).getCurrentQuiz().getQuizID(), 1);
    }
}
