/*
 * Simulates a two-player, 20-card trick-taking game for Monte Carlo tree search. It holds both
 * hands, the draw stack, the face-up trump, the led card and the scores. resetGame deals a round,
 * getAllPossibleMoves lists legal Transitions with heuristic priorities, and playMove applies one;
 * a finished trick goes to updateTurn, which refills hands, passes the lead and detects a winner.
 * playRandomPlayOut plays priority-guided moves on a deep copy until a side wins and keeps that
 * result, which getRoundScore and getAiScore turn into round points. getGameState and
 * syncGameState carry the state through JSON, and static helpers judge allowed cards, trick
 * winners and winning points for callers holding a Hand.
 */
package com.galmemex.schnopsn.mcts;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

public class GameLogic {
    /**
     * Live card lists for each side; getHand returns these same lists, so callers that mutate the
     * result change the game state.
     */
    private LinkedList<Card> myHand;
    private LinkedList<Card> yourHand;
    private LinkedList<Card> myPlayedCards;
    private LinkedList<Card> yourPlayedCards;
    /**
     * Draw pile without the face-up trump card; updateTurn shuffles it before every draw, so the
     * draw order is random each time.
     */
    private LinkedList<Card> stack;
    /**
     * Card led in the current trick, or null while the turn player is leading; most legality and
     * priority checks branch on this.
     */
    private Card playCard;
    private Card trump;
    private int turnPlayerKey;
    private int winTeamKey;
    /**
     * Side that led the last dealt round; resetGame gives the next lead to the other side, so the
     * starter alternates between ME and YOU.
     */
    private int starterKey = NONE;

    private boolean isClosed;
    private boolean isStackEmpty;

    /**
     * Side keys; NONE also marks no winner yet and no closing side.
     */
    public static int NONE        	= 0;
	public static int ME        	= 1;
	public static int YOU        	= 2;

    /**
     * Move kinds carried by a Transition; playMove treats CLOSE and CLOSE_ME_REPLAY the same way.
     */
    public static int PLAY_CARD         = 0;
    public static int BONUS             = 1;
    public static int SWITCH            = 2;
    public static int CLOSE             = 3;
    public static int CLOSE_ME_REPLAY   = 4;

    /**
     * When set by setShuffleSeed, stack shuffles become repeatable; null means the default random
     * source is used.
     */
    private Random shuffleRng = null;



    //--------------------------------------------------------
	//-------------------For MCTS ----------------------------
	//--------------------------------------------------------

	//for one node lookups for not always recalculation all
	private int myScore;
	private int yourScore;

	/**
	 * Outcome of the last playRandomPlayOut run on this instance, read by getRoundScore while
	 * winTeamKey is still NONE.
	 */
	private int myScoreRandomGame;
	private int yourScoreRandomGame;
	private int winnerRandomGame;

	/**
	 * Cards each side drew after the last finished trick; cleared at the start of every updateTurn
	 * and left null when nothing was drawn.
	 */
	private Card myStackCard;
    private Card yourStackCard;

	//needed for calculate diff score after random play out
    private int closeTeamKey;
	private int myClosePoints;
	private int yourClosePoints;

	/**
	 * Cards of finished tricks, two per trick, with the responding card added before the led card.
	 */
	private LinkedList<Card> playedCards;


	//------------------------------------------------------------------
	//----------------Game Logic ---------------------------------------
	//------------------------------------------------------------------

	public GameLogic() {
		myPlayedCards 	= new LinkedList<>();
		yourPlayedCards = new LinkedList<>();
        playedCards = new LinkedList<>();
		stack 			= new LinkedList<>();
	}
	
	/**
	 * Uses Math.random, so a seed set through setShuffleSeed has no effect here.
	 */
	public void setRandomTurnPlayer() {
		if (Math.random() > 0.5) {
			turnPlayerKey = ME;
		} else {
			turnPlayerKey = YOU;
		}
	}
	
	public void setTurnPlayer(int key) {
		turnPlayerKey = key;
	}

	/**
	 * Finds the partner of a bonus pair: for rank 2 it looks for rank 3 of the same suit and the
	 * other way round; logs and returns null when the hand lacks it.
	 */
	public Card getSecondBonusCard(Card card, int team) {
		LinkedList<Card> hand = getHand(team);

		for (Card searchCard: hand) {
			if (searchCard.getSuit() == card.getSuit()) {
				if (card.getRank() == 2 && searchCard.getRank() == 3) {
					return searchCard;
				} else if (card.getRank() == 3 && searchCard.getRank() == 2) {
					return searchCard;
				}
			}
		}
		SchnopsnLog.iStrange("CANT FIND BONUS CARD");
		return null;
	}

	public void resetGame() {
		// Builds 4 suits of 5 ranks, 20 cards; after shuffling, cards 0-4 go to ME, 5-9 to YOU,
		// 10-18 form the stack and card 19 is the face-up trump.
		LinkedList<Card> cards = new LinkedList<>();
		for (int suit = 0; suit < 4; suit++){
			for (int rank = 0; rank < 5; rank++) {
				Card card = new Card(rank, suit);
				cards.add(card);
			}
		}

		Collections.shuffle(cards);

		// The last starter's opponent leads; on the first deal starterKey is NONE, so the current
		// turn player is flipped instead, turning the default 0 into ME.
		if (starterKey == ME) {
            turnPlayerKey = YOU;
        } else if (starterKey == YOU) {
            turnPlayerKey = ME;
        } else if (turnPlayerKey == ME) {
			turnPlayerKey = YOU;
		} else {
			turnPlayerKey = ME;
		}

        starterKey = turnPlayerKey;
		myHand = new LinkedList<>(cards.subList(0,5));
		yourHand = new LinkedList<>(cards.subList(5,10));
		stack = new LinkedList<>(cards.subList(10,cards.size() - 1));
        playedCards = new LinkedList<>();
		trump = cards.getLast();
		isClosed = false;
		isStackEmpty = false;
		yourScore = 0;
		myScore = 0;
		winTeamKey = NONE;
		playCard = null;
		closeTeamKey = NONE;
		// -1 marks that no close has happened; getWinningPoints relies on this marker.
		myClosePoints = -1;
		yourClosePoints = -1;
	}

    //deep copy all relevant stuff not other GameLogic
	public GameLogic copyGameLogic(){
		// Every card is copied, so moves on the copy never touch this instance's cards; the copy
		// gets no shuffle seed and no playout results, so its draws use the default random source.
		GameLogic newGameLogic = new GameLogic();

        newGameLogic.setTurnPlayerKey(turnPlayerKey);
		newGameLogic.setMyHand(copyCards(myHand));
		newGameLogic.setYourHand(copyCards(yourHand));
		newGameLogic.setStack(copyCards(stack));
		newGameLogic.setTrump(new Card(trump));
		newGameLogic.setMyScore(myScore);
		newGameLogic.setYourScore(yourScore);
		newGameLogic.setClosed(isClosed);
        newGameLogic.setCloseTeamKey(closeTeamKey);
        newGameLogic.setStackEmpty(isStackEmpty);
		newGameLogic.setWinTeamKey(winTeamKey);
		newGameLogic.setPlayedCards(copyCards(playedCards));
		newGameLogic.myClosePoints = myClosePoints;
		newGameLogic.yourClosePoints = yourClosePoints;
		newGameLogic.starterKey = starterKey;

        if (playCard != null) {
        	newGameLogic.setPlayCard(new Card(playCard));
		}
		return newGameLogic;
	}

    public LinkedList<Card> copyCards(LinkedList<Card> cards) {
        LinkedList<Card> newCards = new LinkedList<>();
        for (Card oldCard : cards) {
            newCards.add(new Card(oldCard));
        }
        return newCards;
    }

    //play random still restricted from the game rules
	//heuristics are noisy so there is some high level strategy instead of
	//all random
	public void playRandomMove() {
		// Picks the highest-priority legal move; its randomness comes from the 10% override in
		// getPriorityPlayCard and from the shuffle that breaks ties.
		int turnPlayer = this.turnPlayerKey;
		playMove(getBestHeuristicTransition(turnPlayer));
	}

	public void switchTrumpCard(int team) {
		LinkedList<Card> hand = getHand(team);
		for (Card card : hand) {
			// Swaps by rank only: the rank-4 trump in hand takes the face-up trump's rank and the
			// face-up card becomes rank 4, so both Card objects stay where they are.
			if (card.getSuit() == trump.getSuit() && (card.getRank() == 4)) {
				card.setRank(trump.getRank());
				trump.setRank(4);
				return;
			}
		}
	}
	
	public LinkedList<Card> getHand(int key) {
		// Any key other than ME, NONE included, yields YOU's hand.
		if (key == ME) {
			return myHand;
		} else {
			return yourHand;
		}
	}

    //all possible moves with priority
    public LinkedList<Transition> getAllPossibleMoves() {
        return getAllPossibleMoves(turnPlayerKey);
    }

	//all possible moves with priority
	public LinkedList<Transition> getAllPossibleMoves(int turnPlayerKey) {
        LinkedList<Transition> possibleMoves = new LinkedList<Transition>();
        LinkedList<Card> hand = getHand(turnPlayerKey);

        // Closing is offered with priority 0, so the heuristic picks it only when every other move
        // also scores 0 and the shuffle puts it first.
        if (isCloseAllowed()) {
            Transition transition = new Transition(null, CLOSE, 0);
            possibleMoves.add(transition);
        }


        for (Card card : hand) {
            if (isCardAllowed(card, turnPlayerKey)) {
                // Each allowed card gives a plain play, plus SWITCH and BONUS entries for the same
                // card at a fixed 100, which outrank ordinary plays unless the 1000 override
                // fires.
                Transition transition = new Transition(card, PLAY_CARD, getPriorityPlayCard(card, turnPlayerKey));
                possibleMoves.add(transition);

                if (isSwitchCard(card)) {
                    transition = new Transition(card, SWITCH, 100);
                    possibleMoves.add(transition);
                }
                if (isBonusCard(card, turnPlayerKey)) {
                    transition = new Transition(card, BONUS, 100);
                    possibleMoves.add(transition);
                }
            }
        }

        return possibleMoves;
	}

    public Transition getBestHeuristicTransition(int turnPlayerKey) {
        Transition bestTransition = null;

        if (AI.IS_DEBUG_LOG) SchnopsnLog.i("isClosed = " + isClosed
                + ", isStack empty " + isStackEmpty);

        LinkedList<Transition> allTransition = getAllPossibleMoves(turnPlayerKey);

        // Shuffling before the strict greater-than scan makes ties random, since the first of the
        // equal-best moves wins; the result is null when there are no moves.
        Collections.shuffle(allTransition);

        for (Transition transition : allTransition) {
            if (AI.IS_DEBUG_LOG)  SchnopsnLog.i("heuristic = " +  transition );
            if (bestTransition == null || transition.getPriority() > bestTransition.getPriority()) {
                bestTransition = transition;
            }
        }
        return bestTransition;
    }

	public int getPriorityPlayCard(Card card, int turnPlayerKey) {

        if (turnPlayerKey == YOU) {
            // In about one case in ten the card scores 1000 and beats every other priority, which
            // lets playouts try unusual moves.
            if (Math.random() < 0.1f) {
                return 1000;
            }
        } else {
            if (Math.random() < 0.1f) {
                return 1000;
            }
        }

        // A bonus card as a plain play scores 0 because the same card already has a BONUS move at
        // 100.
        if (isBonusCard(card,turnPlayerKey)) {
            return 0;
        }

        int trickSuitBonus = 0;
		// Trumps are held back slightly by lowering their score by 2.
		if (card.getSuit() == trump.getSuit()) trickSuitBonus = -2;

		// When leading, higher rank numbers score more, e.g. a non-trump rank 3 gives 13 and a
		// trump rank 3 gives 11; under colour duty a rank-0 card gets 15.
		if (playCard == null) {
			//color duty - somewhat useful and easy
			if (isColorDuty() && card.getRank() == 0)  {
				return 15;
			}

			return 10 + card.getRank() + trickSuitBonus;
		}
		
		// Lead is not trump
		if (playCard.getSuit() != trump.getSuit()) {

			// Trumping a non-trump lead of rank 0 or 1 scores 20 plus the card's rank.
			if (playCard.getRank() <= 1 && card.getSuit() == trump.getSuit()) {
				return 20 + card.getRank();
			}

			// Beating the lead in its own suit scores highest, 30 plus rank; a lead of rank 3
			// answered by rank 1 gives 31.
			if (playCard.getSuit() == card.getSuit() && card.getRank() < playCard.getRank()) {
				return 30 + card.getRank();
			}

			return 10 + card.getRank() + trickSuitBonus;
		} else {
			// On a trump lead of rank 1, only a rank-0 trump beats it, and that answer scores 20.
			if (playCard.getRank() == 1 && card.getSuit() == trump.getSuit() && card.getRank() == 0) {
				return 20;
            }

			return 10 + card.getRank() + trickSuitBonus;
		}
	}
	
	/**
	 * Closing needs the stack still open, no earlier close and the turn player leading.
	 */
	public boolean isCloseAllowed() {
		if (isClosed) return false;
		if (playCard != null) return false;
		if (isStackEmpty) return false;
		return true;
	}

	public boolean isCardAllowed(Card checkCard, int key) {
		// With no led card, or without colour duty, any card may be played.
		if (playCard == null) return true;
		if (!isColorDuty()) return true; // No color duty
		
		LinkedList<Card> higherCards = new LinkedList<>();
		LinkedList<Card> allSuitCards = new LinkedList<>();
		LinkedList<Card> trumpCards = new LinkedList<>();

		LinkedList<Card> hand = getHand(key);
		for (Card card : hand) {
			if (card.getSuit() == trump.getSuit()) {
				trumpCards.add(card);
			}
			if (card.getSuit()  == playCard.getSuit()) {
				if (card.getRank() < playCard.getRank()) {
					higherCards.add(card);
				}
				allSuitCards.add(card);
			}
		}
		
		// Under colour duty a player holding the led suit must beat the lead with a lower rank of
		// that suit if possible, else follow suit; lacking the suit, they must trump if they hold
		// trump, else anything goes. E.g. lead rank 2 with ranks 1 and 4 of that suit in hand
		// allows only rank 1.
		if (allSuitCards.size() == 0) {
			// No color available
			if (trumpCards.size() == 0)  {
				return true;
			}
			return (checkCard.getSuit() == trump.getSuit());
		} else {
			// With color
			if (higherCards.size() != 0) {
				return higherCards.contains(checkCard);
			}
			return allSuitCards.contains(checkCard);
		}
	}
	
	public boolean isBonusCard(Card checkCard, int key) {
		// A bonus may be declared only when leading, with a rank 2 or 3 card whose partner rank of
		// the same suit is in hand.
		if (playCard != null) return false;
		if ((checkCard.getRank() != 2) && (checkCard.getRank() != 3)) return false;
		LinkedList<Card> hand = getHand(key);

		for (Card card : hand) {
			if (card.getSuit() == checkCard.getSuit()) {
				if ((card.getRank() == 3) && (checkCard.getRank() == 2)) {
					return true;
                }
				if ((card.getRank() == 2) && (checkCard.getRank() == 3)) {
					return true;
                }
			}
		}
		
		return false;
	}
	
	public boolean isSwitchCard(Card card) {
		// Switching needs the stack open, the turn player leading and the face-up trump not
		// already at rank 4.
		if (isClosed || isStackEmpty) return false;
		if (playCard != null) return false;
		if (trump.getRank() == 4) return false;
		if ((card.getSuit() == trump.getSuit()) && (card.getRank() == 4)) return true;
		return false;
	}

    public void playRandomPlayOut() {
        // Plays on a copy so this node's state stays unchanged; the loop runs until some side's
        // win is recorded.
        GameLogic playOut = copyGameLogic();
        while (playOut.getWinTeamKey() == NONE) {
            playOut.playRandomMove();
        }

        // Stores the outcome on this instance for getRoundScore and getAiScore.
        myScoreRandomGame = playOut.getMyScore();
        yourScoreRandomGame = playOut.getYourScore();
        winnerRandomGame = playOut.getWinTeamKey();

        if (AI.IS_DEBUG_LOG) {
            SchnopsnLog.i("myScoreRandomGame " + myScoreRandomGame);
            SchnopsnLog.i("yourScoreRandomGame" + yourScoreRandomGame);
            SchnopsnLog.i("winnerRandomGame = " + winnerRandomGame);
        }
    }

    public void playMove(Transition transition) {
		// Captures the mover before the turn can change, so trick points are credited from this
		// player's point of view.
		int turnPlayerKey = this.turnPlayerKey;

		if (transition != null) {
            Card card = transition.getCard();

            int moveType = transition.getMoveKey();
            // Closing records both scores at that moment; getRoundScore later uses the opponent's
            // close-time score as the loser's points.
            if (moveType == CLOSE || moveType == CLOSE_ME_REPLAY) {
                isClosed = true;
                closeTeamKey = turnPlayerKey;
                myClosePoints = getMyScore();
                yourClosePoints = getYourScore();

            } else if (moveType == SWITCH) {
                switchTrumpCard(turnPlayerKey);
            } else {
                if (moveType == PLAY_CARD || moveType == BONUS) {
                    removeCardFromHand(card, turnPlayerKey);
                }
                // A bonus adds points and may end the game, in which case the card has left the
                // hand but never reaches the table.
                if (moveType == BONUS) addBonus(card.getSuit());

                if (winTeamKey != NONE) {
                    return;
                }

                // A led card is stored and the opponent must answer it.
                if (playCard == null) {
                    playCard = card;
					this.turnPlayerKey = getOtherTeam(this.turnPlayerKey);

                } else {
                    int trick = turnPlayerKey;

                    // The responder wins by beating the lead in suit with a lower rank or by
                    // trumping a non-trump lead; otherwise the leader wins, e.g. a trump lead
                    // answered by a non-trump.
                    if (playCard.getSuit() == card.getSuit() && (card.getRank() < playCard.getRank())) {
                        trick = turnPlayerKey;
                    } else if (!(playCard.getSuit() == trump.getSuit()) && (card.getSuit() == trump.getSuit())) {
                        trick = turnPlayerKey;
                    } else {
                        trick = getOtherTeam(turnPlayerKey);
                    }

                    // The trick winner collects both cards' scores.
                    int score = card.getScore() + playCard.getScore();
                    if (trick == ME) {
                        myScore += score;
                    } else {
                        yourScore += score;
                    }

                    if (myHand.size() != yourHand.size()) {
                        SchnopsnLog.i("PROBLEM " + myHand.size() + " - " + yourHand.size());
                    }

                    playedCards.add(new Card(card));
                    playedCards.add(new Card(playCard));

                    // updateTurn clears the lead, checks the score limit, refills hands and gives
                    // the winner the next lead.
                    updateTurn(trick);
                }
            }
		}
	}

	/**
	 * Maps the round outcome to 0..6: winning 2 points against 0 gives 5, losing 3 gives 0, and
	 * neither side scoring gives 3.
	 */
	public int getAiScore(int team) {
        int diff = getRoundScore(team) - getRoundScore(getOtherTeam(team));
        return Math.max(diff + 3, 0);
    }

    public int getRoundScore(int aiTurnPlayerKey) {
	    // The loser's points come from the close-time score once closed, from the last playout
	    // while the game is unfinished, and from the live score once decided.
	    int losserPoints;
        if (aiTurnPlayerKey == ME) {
            if (isClosed) {
                losserPoints = yourClosePoints;
            } else {
                if (winTeamKey == NONE) {
                    losserPoints = yourScoreRandomGame;
                } else {
                    losserPoints = yourScore;
                }
            }
        } else {
            if (isClosed) {
                losserPoints = myClosePoints;
            } else {
                if (winTeamKey == NONE) {
                    losserPoints = myScoreRandomGame;
                } else {
                    losserPoints = myScore;
                }
            }
        }

        int winner = (winTeamKey != NONE) ? winTeamKey:winnerRandomGame;
        // The winner earns 3 if the loser has 0 points, 2 below 33 and otherwise 1, e.g. a loser
        // on 32 gives 2; the other side earns 0.
        if (winner == aiTurnPlayerKey) {
            if (losserPoints == 0) {
                return 3;
            } else if (losserPoints < 33) {
				return 2;
            }
            return 1;
        }

        return 0;
    }

	public void updateTurn(int winnerKey) {
        // Drawn cards and the lead are cleared first so a finished game leaves no trick data
        // behind.
        myStackCard = null;
        yourStackCard = null;
        playCard = null;

        checkEndGame();

		if (winTeamKey != NONE) {
			return;
		}
		
		// Empty hands end the round: after a close the side that did not close wins; otherwise the
		// winner of the last trick wins.
		if (myHand.size() == 0) {
            if (isClosed) {
				if (closeTeamKey == ME) {
					winTeamKey = YOU;
				} else {
					winTeamKey = ME;
				}
			} else {
				if (winnerKey == ME) {
					winTeamKey = ME;
				} else {
					winTeamKey = YOU;
				}
			}
		} else {
			if (!isClosed) {
                if (stack.size() != 0) {
                    // The stack is reshuffled before each draw, so draws stay random even in
                    // copies; the trick winner draws first.
                    shuffleStack();
                    Card winnerCard = stack.poll();
                    Card loserCard;

                    // When the winner takes the last stack card, the loser receives the face-up
                    // trump and the stack is marked empty, which switches on colour duty.
                    if (stack.size() == 0) {
                        isStackEmpty = true;
                        loserCard = trump;
                    } else {
                        loserCard = stack.poll();
                    }

					if (winnerKey == ME) {
                        myStackCard = winnerCard;
                        yourStackCard = loserCard;

						myHand.add(winnerCard);
						yourHand.add(loserCard);
					} else {
                        myStackCard = loserCard;
                        yourStackCard = winnerCard;

						myHand.add(loserCard);
						yourHand.add(winnerCard);
					}
				}
			}
            // The trick winner leads next.
            turnPlayerKey = winnerKey;
		}
	}

    public void addBonus(int suit) {
        // 20 points for a non-trump pair and 40 for a trump pair, credited to the current turn
        // player.
        int bonus = 20;
        if (suit == trump.getSuit()) {
            bonus = 40;
        }

        if (turnPlayerKey == ME) {
            myScore += bonus;
        } else {
            yourScore += bonus;
        }

        checkEndGame();
    }

    public void checkEndGame() {
        // 66 or more wins; if both sides reach it, YOU's check runs last and takes precedence.
        if (myScore >= 66) {
            winTeamKey = ME;
        }
        if (yourScore >= 66) {
            winTeamKey = YOU;
        }
    }

	/**
	 * Matches by suit and rank rather than identity and removes the last match; a missing card is
	 * only logged.
	 */
	public void removeCardFromHand(Card card, int key) {
		LinkedList<Card> hand = getHand(key);
		int index = -1;
		for (int i = 0; i < hand.size(); i++) {
			if ((hand.get(i) != null) && (card != null)) {
				if ((hand.get(i).getSuit() == card.getSuit()) && (hand.get(i).getRank() == card.getRank())) {
					index = i;
				}
			}
		}
		
		if (index == -1) {
			SchnopsnLog.i("PROBLEM CARD NOT FOUND");
		} else {
			hand.remove(index);
		}
	}
	
	public int getOtherTeam(int team) {
		if (team == ME) return YOU;
		return ME;		
	}
	
	/**
	 * Tries ever looser sets in turn (lower-rank cards of the led suit, any led-suit card, trumps,
	 * then the whole hand) and returns the first non-empty one.
	 */
	public static LinkedList<Card> getAllowedCards(Hand hand, int playColor, int playValue, int trump) {
		LinkedList<Card> allowedCards = getAllowedCardsDepth(hand, playColor, playValue, trump, 3);
		if (!allowedCards.isEmpty()) return allowedCards;
		
		allowedCards = getAllowedCardsDepth(hand, playColor, playValue, trump, 2);
		if (!allowedCards.isEmpty()) return allowedCards;
		
		allowedCards = getAllowedCardsDepth(hand, playColor, playValue, trump, 1);
		if (!allowedCards.isEmpty()) return allowedCards;
		
		return getAllowedCardsDepth(hand, playColor, playValue, trump, 0);
	}
	
	public static LinkedList<Card> getAllowedCardsDepth(Hand hand, int playColor, int playValue, int trump, int depth) {
		LinkedList<Card> allowedCards = new LinkedList<>();
		for (Card card : hand.getCards()) {
			if (depth == 0) {
				allowedCards.add(card);
			} else if (depth == 1) {
				if (card.getSuit() == trump) allowedCards.add(card);
			} else if (depth == 2) {
				if (card.getSuit() == playColor) allowedCards.add(card);
			} else if (depth == 3) {
				if (card.getSuit() == playColor) 
					if (card.getRank() < playValue)
						allowedCards.add(card);
			}
		}
		return allowedCards;
	}

	//returns the points the winner gets for the round
	public static int getWinningPoints(int looserScore, int myClosedScore, int yourClosedScore) {
		// Close scores of -1 mean no close; a recorded yourClosedScore gives 3 if it is 0 and 2
		// otherwise, while myClosedScore or the loser's score gives 3 for 0, 2 below 33 and 1
		// otherwise.
		if (yourClosedScore != -1) {
			if (yourClosedScore == 0) return 3;
			return 2;
		}
        if (myClosedScore != -1) {
			if (myClosedScore == 0) return 3;
			if (myClosedScore < 33) return 2;
			return 1;
		}
		if (looserScore == 0) return 3;
		if (looserScore < 33) return 2;
		return 1;
	}
	
	public void printGameState() {
		SchnopsnLog.i("------------------------------------");
		SchnopsnLog.i(getHand(YOU).toString());
		SchnopsnLog.i("");
		SchnopsnLog.i("   " + playCard + "        " + trump + "  " + isClosed);
		SchnopsnLog.i("");
		SchnopsnLog.i(getHand(ME).toString());

		SchnopsnLog.i("myScore = " + myScore + ", yourScore " + yourScore);
		SchnopsnLog.i("------------------------------------");
	}
	
	public static boolean isEqual(Card card0, Card card1) {
		return (card0.getRank() == card1.getRank()) && (card0.getSuit() == card1.getSuit());
	}
	
	//whether card0 wins the trick against card1
	public static boolean isCard0Trick(Card card0, Card card1, int trump, boolean isColorTrick) {
		// A lower rank beats a higher one within a suit. Outside a colour trick a trump card0 wins
		// unless card1 is a lower-rank trump; a non-trump card0 loses to any trump, wins against
		// another suit and loses to a lower rank, e.g. rank 2 against rank 1 of its suit gives
		// false.
		if (!isColorTrick) {
			if (card0.getSuit() == trump) {
				if (card1.getSuit() != card0.getSuit()) return true;
				if (card1.getRank() >= card0.getRank()) return true;
				return false;
			} else {
				if (card1.getSuit() == trump) return false;
				if (card0.getSuit() != card1.getSuit()) return true;
				if (card0.getRank() < card1.getRank()) return true;
				return false;
			}
		} else {
			if (card0.getSuit() != trump && card1.getSuit() == trump) return false;
			if (card0.getSuit() != card1.getSuit()) return true;
			if (card0.getRank() < card1.getRank()) return true;
			return false;
		}
	}
	
	public int getTurnPlayerKey() {
		return turnPlayerKey;
	}
	
	public int getWinTeamKey() {
		return winTeamKey;
	}
	
	/**
	 * Returns the instance held in ME's hand, not the argument; when it is absent it logs and
	 * dumps the state.
	 */
	public Card findMyCard(Card card) {
		for (Card myCard : myHand) {
			if (isEqual(card, myCard)) {
				return myCard;
			}
		}
		SchnopsnLog.i("can not find card " + card);
		printGameState();
		SchnopsnLog.iStrange("card not found " + card);
		return null;
	}
	
	/**
	 * Wraps the live list of ME's hand in a new Hand.
	 */
	public Hand getMyHand() {
		Hand hand = new Hand();
		hand.setCards(getHand(ME));
		return hand;
	}
	
	public Hand getYourHand() {
		Hand hand = new Hand();
		hand.setCards(getHand(YOU));
		return hand;
	}
	
	public LinkedList<Card> getMyCardList() {
		return myHand;
	}

	public Card getTrump() {
		return trump;
	}
	
	public void setMyHand(LinkedList<Card> myHand) {
		this.myHand = myHand;
	}
	
	public void setYourHand(LinkedList<Card> yourHand) {
		this.yourHand = yourHand;
	}
	
	public LinkedList<Card> getStack() {
		return stack;
	}
	
	public void setStack(LinkedList<Card> stack) {
		this.stack = stack;
	}
	
	public void setPlayCard(Card card) {
		this.playCard = card;
	}
	
	public void setTrump(Card trump) {
		this.trump = trump;
	}

    /**
     * The seed affects only stack shuffles in updateTurn; the deal in resetGame and move choices
     * stay unseeded.
     */
    public void setShuffleSeed(long seed) {
        shuffleRng = new Random(seed);
    }

    private void shuffleStack() {
        if (shuffleRng != null) {
            Collections.shuffle(stack, shuffleRng);
        } else {
            Collections.shuffle(stack);
        }
    }

	public void setTurnPlayerKey(int turnPlayerKey) {
		this.turnPlayerKey = turnPlayerKey;
	}
	
	public void setWinTeamKey(int winTeamKey) {
		this.winTeamKey = winTeamKey;
	}
	
	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public int getMyScore() {
		return myScore;
	}

	public void setMyScore(int myScore) {
		this.myScore = myScore;
	}

	public int getYourScore() {
		return yourScore;
	}

	public void setYourScore(int yourScore) {
		this.yourScore = yourScore;
	}

    public Card getMyStackCard() {
        return myStackCard;
    }

    public Card getYourStackCard() {
        return yourStackCard;
    }

    public void setCloseTeamKey(int closeTeamKey) {
    	this.closeTeamKey = closeTeamKey;
    }


	/**
	 * Colour duty applies once the stack is closed or used up.
	 */
	public boolean isColorDuty() {
		return isClosed || isStackEmpty;
	}

	public void setStackEmpty(boolean stackEmpty) {
		isStackEmpty = stackEmpty;
    }

	public void setPlayedCards(LinkedList<Card> playedCards) {
		this.playedCards = playedCards;
    }

	/**
	 * Cards are serialised through toString so syncGameState can rebuild them with the String
	 * constructor.
	 */
	public JSONObject getGameState() {
		JSONObject gameState = new JSONObject();

		gameState.put("turnPlayerKey", turnPlayerKey);

		gameState.put("myHand", getMyHand().getHandJson());
		gameState.put("yourHand", getYourHand().getHandJson());

		JSONArray stackArray = new JSONArray();
		for (Card stackCard : stack) {
			stackArray.put(stackCard.toString());
		}
		gameState.put("stack", stackArray);

		gameState.put("turnPlayerKey", turnPlayerKey);

		gameState.put("trump", trump);

		gameState.put("myScore", myScore);
		gameState.put("yourScore", yourScore);

		gameState.put("isClosed", isClosed);
        gameState.put("closeTeamKey", closeTeamKey);
		gameState.put("myClosePoints", myClosePoints);
		gameState.put("yourClosePoints", yourClosePoints);
		gameState.put("starterKey", starterKey);
		gameState.put("isStackEmpty", isStackEmpty);

		gameState.put("winTeamKey", winTeamKey);

		JSONArray playedCardsArray = new JSONArray();
		for (Card tmpCard : playedCards) {
			playedCardsArray.put(tmpCard.toString());
		}
		gameState.put("playedCards", playedCardsArray);

		if (playCard != null) {
			gameState.put("playCard", playCard.toString());
		}

		return gameState;
	}

	/**
	 * Replaces the game state from JSON; close points and starter are read only when myClosePoints
	 * is present, and a missing playCard means no lead. Playout results and shuffleRng keep their
	 * values.
	 */
	public void syncGameState(JSONObject gameState) {
		turnPlayerKey = gameState.getInt("turnPlayerKey");

		myHand = new Hand(gameState.getJSONArray("myHand")).getCards();
		yourHand = new Hand(gameState.getJSONArray("yourHand")).getCards();

		JSONArray stackArray = gameState.getJSONArray("stack");
		stack = new LinkedList<>();

		for (int i = 0; i < stackArray.length(); i++) {
			stack.add(new Card(stackArray.getString(i)));
		}

		trump = new Card(gameState.getString("trump"));

		myScore = gameState.getInt("myScore");
		yourScore = gameState.getInt("yourScore");

		isClosed = gameState.getBoolean("isClosed");
		closeTeamKey = gameState.getInt("closeTeamKey");
		if (gameState.has("myClosePoints")) {
			myClosePoints = gameState.getInt("myClosePoints");
			yourClosePoints = gameState.getInt("yourClosePoints");
			starterKey = gameState.getInt("starterKey");
		}
		isStackEmpty = gameState.getBoolean("isStackEmpty");

		winTeamKey = gameState.getInt("winTeamKey");

		JSONArray playedCardsArray = gameState.getJSONArray("playedCards");
		playedCards = new LinkedList<>();
		for (int i = 0; i < playedCardsArray.length(); i++) {
			playedCards.add(new Card(playedCardsArray.getString(i)));
		}

		if (gameState.has("playCard")) {
			playCard = new Card(gameState.getString("playCard"));
		} else {
			playCard = null;
		}
	}

    public Card getPlayCard() {
        return playCard;
    }

    public boolean isClosed() {
        return isClosed;
    }

	public boolean isStackEmptyPub() {
		return isStackEmpty;
	}

	public int getCloseTeamKey() {
		return closeTeamKey;
	}

    public Card getTrumpCard() {
		return trump;
    }
}
